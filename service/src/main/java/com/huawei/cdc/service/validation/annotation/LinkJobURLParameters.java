package com.huawei.cdc.service.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The query parameters of a link, job or log listing may only have the names in linkURLParams.
 */
@Documented
@Constraint(validatedBy = LinkJobURLParameterValidator.class)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkJobURLParameters {

    String message() default "Invalid query parameter, allowed are ";

    String[] linkURLParams() default {"page_no", "page_size", "link-type", "link_name", "jobType", "job_name",
        "status", "id"};

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
