/*
 * Two independent static checks for job execution metric requests: one checks the metrics list,
 * the other checks single metric fields. Both throw ParameterException with 102 for a missing
 * field and 103 for a bad one, and they share no state.
 */
package com.huawei.cdc.service.validation;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.service.exception.ParameterException;

import java.util.List;
import java.util.Map;

public class ValidateJobExecutionMetric {

  /**
   * metrics must be a non-null, non-empty list; each element is read as a map and must have
   * non-null name and value entries.
   */
  public static void validateBasicParameters(Map<String, Object> cdcJobParameters) {

    if (cdcJobParameters.get("metrics") == null || ((List)cdcJobParameters
            .get("metrics")).isEmpty()) {
      throw new ParameterException(102, "metrics");
    }

    if (!((List)cdcJobParameters.get("metrics")).isEmpty()) {
      ((List)cdcJobParameters.get("metrics")).forEach(p -> {
        if (((Map)p).get("name") == null) {
          throw new ParameterException(102, "name");
        }
        if (((Map)p).get("value") == null) {
          throw new ParameterException(102, "value");
        }
      });
    }
  }

  /**
   * Fields are checked in order, so only the first failure is reported. Length limits are 400 for
   * description and name, 36 for unit and 255 for category and sub-category, and value is only
   * required to be present.
   */
  public static void validateDetailedParameters (Map<String, Object> cdcJobParameters) {

    if (!(cdcJobParameters.containsKey("description"))) {
      throw new ParameterException(102, "description");
    }

    // The limit is inclusive: a 400-character description passes and a 401-character one fails
    // with 103, with the violation text appended directly to the field name.
    if (((String) cdcJobParameters.get("description"))
            .length() > 400) {
      throw new ParameterException(103,
              "description"
                      + EndpointInputValidator.getLengthViolationMessage(400));
    }

    if (!(cdcJobParameters.containsKey("name"))) {
      throw new ParameterException(102, "name");
    }

    if (((String) cdcJobParameters.get("name"))
            .length() > 400) {
      throw new ParameterException(103,
              "name"
                      + EndpointInputValidator.getLengthViolationMessage(400));
    }

    if (!(cdcJobParameters.containsKey("unit"))) {
      throw new ParameterException(102, "unit");
    }

    if (((String) cdcJobParameters.get("unit")).length()
            > 36) {
      throw new ParameterException(103,
              "unit"
                      + EndpointInputValidator.getLengthViolationMessage(36));
    }

    if (!(cdcJobParameters.containsKey("value"))) {
      throw new ParameterException(102, "value");
    }

    if (!(cdcJobParameters.containsKey("category"))) {
      throw new ParameterException(102, "category");
    }
    if (((String) cdcJobParameters.get("category")).length()
            > 255) {
      throw new ParameterException(103,
              "category"
                      + EndpointInputValidator.getLengthViolationMessage(255));
    }

    if (!(cdcJobParameters.containsKey("sub-category"))) {
      throw new ParameterException(102, "sub-category");
    }

    if (((String) cdcJobParameters.get("sub-category")).length()
            > 255) {
      throw new ParameterException(103,
              "sub-category"
                      + EndpointInputValidator.getLengthViolationMessage(255));
    }
  }

}
