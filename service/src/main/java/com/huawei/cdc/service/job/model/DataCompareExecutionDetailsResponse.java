/*
 * Builds the JSON response that reports the result of one data-compare execution, with dotted keys
 * set through Jackson annotations on each getter and setter. The static factory fills an instance
 * from an execution record, its compare definition, a source/target entity pair and two lists of
 * row details. setCorrelatedComparePairData is then called on that instance to add the correlated
 * execution's counts and details. An incremental flag picks which fields are filled: in
 * incremental mode the stored counts go to the incremental fields and the totals are recounted
 * from the row details; otherwise the stored counts become the totals. Fields marked NON_NULL that
 * a mode leaves unset are left out of the JSON.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;

import java.util.List;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one execution's identity, progress markers, out-of-sync counts and row-detail lists, plus
 * a parallel set of correlated fields; fields without NON_NULL follow the mapper's default
 * inclusion, so they can appear as null.
 */
public class DataCompareExecutionDetailsResponse extends UserResponse {

  /**
   * Shared by both counting loops, which log any row whose out-of-sync type matches none of the
   * three known values at info level.
   */
  public static final Logger log = LoggerFactory.getLogger(DataCompareExecutionDetailsResponse.class);

  private String compareId;
  private String compareSubmissionId;
  private String compareName;
  private String compareStatus;
  private String sourceEntity;
  private String targetEntity;
  /**
   * These four progress markers are copied unchanged as strings from the execution record in both
   * modes.
   */
  private String startProcessedIdentifier;
  private String lastProcessedIdentifier;
  private String startProcessedTimestamp;
  private String lastProcessedTimestamp;

  /**
   * Only set when the factory is called with isChecksum true, so the key is missing from the JSON
   * for other compares.
   */
  @JsonInclude(Include.NON_NULL)
  private Boolean comparePairConsistent;

  /**
   * Set only by the non-incremental branch of the factory; it stays null and is omitted in
   * incremental mode.
   */
  @JsonInclude(Include.NON_NULL)
  private Integer noOfSourceRowsProcessed;

  @JsonInclude(Include.NON_NULL)
  private Integer noOfTargetRowsProcessed;

  /**
   * Set only by the incremental branch, from the same execution getters that fill the total row
   * counts in full mode.
   */
  @JsonInclude(Include.NON_NULL)
  private Integer incrementNoOfSourceRowsProcessed;

  @JsonInclude(Include.NON_NULL)
  private Integer incrementNoOfTargetRowsProcessed;

  /**
   * Incremental counts are copied from the stored execution counts rather than counted from the
   * row lists.
   */
  @JsonInclude(Include.NON_NULL)
  private Integer incrementalOutOfSyncUpdate;

  @JsonInclude(Include.NON_NULL)
  private Integer incrementalOutOfSyncInsert;

  @JsonInclude(Include.NON_NULL)
  private Integer incrementalOutOfSyncDelete;

  /**
   * Correlated incremental fields are filled only by setCorrelatedComparePairData with incremental
   * true; otherwise they stay null and are omitted.
   */
  @JsonInclude(Include.NON_NULL)
  private Integer correlatedIncrementalOutOfSyncUpdate;

  @JsonInclude(Include.NON_NULL)
  private Integer correlatedIncrementalOutOfSyncInsert;

  @JsonInclude(Include.NON_NULL)
  private Integer correlatedIncrementalOutOfSyncDelete;

  /**
   * Both factory branches set these three totals: counted from row types in incremental mode,
   * copied from the execution otherwise.
   */
  private Integer totalOutOfSyncUpdate;
  private Integer totalOutOfSyncInsert;
  private Integer totalOutOfSyncDelete;

  /**
   * Filled by setCorrelatedComparePairData in either mode; if that method is never called they
   * stay null and are left out.
   */
  @JsonInclude(Include.NON_NULL)
  private Integer correlatedTotalOutOfSyncUpdate;

  @JsonInclude(Include.NON_NULL)
  private Integer correlatedTotalOutOfSyncInsert;

  @JsonInclude(Include.NON_NULL)
  private Integer correlatedTotalOutOfSyncDelete;

  /**
   * Declared as a raw List although the setters accept List of
   * DataCompareExecutionRowDetailsResponse; Jackson writes the elements by their runtime type.
   */
  @JsonInclude(Include.NON_NULL)
  private List incrementalOutOfSyncDetails;

  @JsonInclude(Include.NON_NULL)
  private List correlatedIncrementalOutOfSyncDetails;

  /**
   * In incremental mode holds the full row-detail list; in full mode it holds the list the factory
   * receives as its incremental-details parameter.
   */
  private List totalOutOfSyncDetails;

  @JsonInclude(Include.NON_NULL)
  private List correlatedTotalOutOfSyncDetails;

  /**
   * Copied from the execution in both modes; omitted when the execution has no error.
   */
  @JsonInclude(Include.NON_NULL)
  private String errorCode;

  @JsonInclude(Include.NON_NULL)
  private String errorMessage;

  /**
   * Each property carries the same JsonProperty name on getter and setter, so serialising and
   * deserialising use one key.
   */
  @JsonProperty("compare.id")
  public String getCompareId() {
    return compareId;
  }

  @JsonProperty("compare.id")
  public void setCompareId(String compareId) {
    this.compareId = compareId;
  }

  @JsonProperty("compare.submission.id")
  public String getCompareSubmissionId() {
    return compareSubmissionId;
  }

  @JsonProperty("compare.submission.id")
  public void setCompareSubmissionId(String dataCompareSubmissionId) {
    this.compareSubmissionId = dataCompareSubmissionId;
  }

  @JsonProperty("compare.name")
  public String getCompareName() {
    return compareName;
  }

  @JsonProperty("compare.name")
  public void setCompareName(String compareName) {
    this.compareName = compareName;
  }

  @JsonProperty("compare.status")
  public String getCompareStatus() {
    return compareStatus;
  }

  @JsonProperty("compare.status")
  public void setCompareStatus(String compareStatus) {
    this.compareStatus = compareStatus;
  }

  /**
   * Setter is declared before the getter here; Jackson pairs them by the annotation name, so order
   * does not matter.
   */
  @JsonProperty("source.entity")
  public void setSourceEntity(String sourceEntity) {
    this.sourceEntity = sourceEntity;
  }

  @JsonProperty("source.entity")
  public String getSourceEntity() {
    return sourceEntity;
  }

  @JsonProperty("target.entity")
  public String getTargetEntity() {
    return targetEntity;
  }

  @JsonProperty("target.entity")
  public void setTargetEntity(String targetEntity) {
    this.targetEntity = targetEntity;
  }

  @JsonProperty("start.processed.identifier")
  public String getStartProcessedIdentifier() {
    return startProcessedIdentifier;
  }

  @JsonProperty("start.processed.identifier")
  public void setStartProcessedIdentifier(String startProcessedIdentifier) {
    this.startProcessedIdentifier = startProcessedIdentifier;
  }

  @JsonProperty("last.processed.identifier")
  public String getLastProcessedIdentifier() {
    return lastProcessedIdentifier;
  }

  /**
   * The parameter name differs from the field, but the value is stored as the last processed
   * identifier.
   */
  @JsonProperty("last.processed.identifier")
  public void setLastProcessedIdentifier(String endProcessedIdentifier) {
    this.lastProcessedIdentifier = endProcessedIdentifier;
  }

  @JsonProperty("start.processed.timestamp")
  public String getStartProcessedTimestamp() {
    return startProcessedTimestamp;
  }

  @JsonProperty("start.processed.timestamp")
  public void setStartProcessedTimestamp(String startProcessedTimestamp) {
    this.startProcessedTimestamp = startProcessedTimestamp;
  }

  @JsonProperty("last.processed.timestamp")
  public String getLastProcessedTimestamp() {
    return lastProcessedTimestamp;
  }

  @JsonProperty("last.processed.timestamp")
  public void setLastProcessedTimestamp(String endProcessedTimestamp) {
    this.lastProcessedTimestamp = endProcessedTimestamp;
  }

  /**
   * The incremental row counts use distinct keys from the total row counts, so both can coexist
   * without clashing.
   */
  @JsonProperty("source.incremental.processed.rows")
  public Integer getIncrementNoOfSourceRowsProcessed() {
    return incrementNoOfSourceRowsProcessed;
  }

  @JsonProperty("source.incremental.processed.rows")
  public void setIncrementNoOfSourceRowsProcessed(Integer incrementNoOfSourceRowsProcessed) {
    this.incrementNoOfSourceRowsProcessed = incrementNoOfSourceRowsProcessed;
  }

  @JsonProperty("target.incremental.processed.rows")
  public Integer getIncrementNoOfTargetRowsProcessed() {
    return incrementNoOfTargetRowsProcessed;
  }

  @JsonProperty("target.incremental.processed.rows")
  public void setIncrementNoOfTargetRowsProcessed(Integer incrementNoOfTargetRowsProcessed) {
    this.incrementNoOfTargetRowsProcessed = incrementNoOfTargetRowsProcessed;
  }

  @JsonProperty("source.total.processed.rows")
  public Integer getNoOfSourceRowsProcessed() {
    return noOfSourceRowsProcessed;
  }

  @JsonProperty("source.total.processed.rows")
  public void setNoOfSourceRowsProcessed(Integer noOfSourceRowsProcessed) {
    this.noOfSourceRowsProcessed = noOfSourceRowsProcessed;
  }

  @JsonProperty("target.total.processed.rows")
  public Integer getNoOfTargetRowsProcessed() {
    return noOfTargetRowsProcessed;
  }

  @JsonProperty("target.total.processed.rows")
  public void setNoOfTargetRowsProcessed(Integer noOfTargetRowsProcessed) {
    this.noOfTargetRowsProcessed = noOfTargetRowsProcessed;
  }

  @JsonProperty("incremental.out.sync.update.records")
  public Integer getIncrementalOutOfSyncUpdate() {
    return incrementalOutOfSyncUpdate;
  }

  @JsonProperty("incremental.out.sync.update.records")
  public void setIncrementalOutOfSyncUpdate(Integer incrementalOutOfSyncUpdate) {
    this.incrementalOutOfSyncUpdate = incrementalOutOfSyncUpdate;
  }

  @JsonProperty("incremental.out.sync.insert.records")
  public Integer getIncrementalOutOfSyncInsert() {
    return incrementalOutOfSyncInsert;
  }

  @JsonProperty("incremental.out.sync.insert.records")
  public void setIncrementalOutOfSyncInsert(Integer outOfSyncInsert) {
    this.incrementalOutOfSyncInsert = outOfSyncInsert;
  }

  @JsonProperty("incremental.out.sync.delete.records")
  public Integer getIncrementalOutOfSyncDelete() {
    return incrementalOutOfSyncDelete;
  }

  @JsonProperty("incremental.out.sync.delete.records")
  public void setIncrementalOutOfSyncDelete(Integer incrementalOutOfSyncDelete) {
    this.incrementalOutOfSyncDelete = incrementalOutOfSyncDelete;
  }

  @JsonProperty("correlated.incremental.out.sync.update.records")
  public Integer getCorrelatedIncrementalOutOfSyncUpdate() {
    return correlatedIncrementalOutOfSyncUpdate;
  }

  @JsonProperty("correlated.incremental.out.sync.update.records")
  public void setCorrelatedIncrementalOutOfSyncUpdate(Integer correlatedIncrementalOutOfSyncUpdate) {
    this.correlatedIncrementalOutOfSyncUpdate = correlatedIncrementalOutOfSyncUpdate;
  }

  @JsonProperty("correlated.incremental.out.sync.insert.records")
  public Integer getCorrelatedIncrementalOutOfSyncInsert() {
    return correlatedIncrementalOutOfSyncInsert;
  }

  @JsonProperty("correlated.incremental.out.sync.insert.records")
  public void setCorrelatedIncrementalOutOfSyncInsert(Integer correlatedIncrementalOutOfSyncInsert) {
    this.correlatedIncrementalOutOfSyncInsert = correlatedIncrementalOutOfSyncInsert;
  }

  @JsonProperty("correlated.incremental.out.sync.delete.records")
  public Integer getCorrelatedIncrementalOutOfSyncDelete() {
    return correlatedIncrementalOutOfSyncDelete;
  }

  @JsonProperty("correlated.incremental.out.sync.delete.records")
  public void setCorrelatedIncrementalOutOfSyncDelete(Integer correlatedIncrementalOutOfSyncDelete) {
    this.correlatedIncrementalOutOfSyncDelete = correlatedIncrementalOutOfSyncDelete;
  }

  @JsonProperty("total.out.sync.update.records")
  public Integer getTotalOutOfSyncUpdate() {
    return totalOutOfSyncUpdate;
  }

  @JsonProperty("total.out.sync.update.records")
  public void setTotalOutOfSyncUpdate(Integer totalOutOfSyncUpdate) {
    this.totalOutOfSyncUpdate = totalOutOfSyncUpdate;
  }

  @JsonProperty("total.out.sync.insert.records")
  public Integer getTotalOutOfSyncInsert() {
    return totalOutOfSyncInsert;
  }

  @JsonProperty("total.out.sync.insert.records")
  public void setTotalOutOfSyncInsert(Integer totalOutOfSyncInsert) {
    this.totalOutOfSyncInsert = totalOutOfSyncInsert;
  }

  @JsonProperty("total.out.sync.delete.records")
  public Integer getTotalOutOfSyncDelete() {
    return totalOutOfSyncDelete;
  }

  @JsonProperty("total.out.sync.delete.records")
  public void setTotalOutOfSyncDelete(Integer totalOutOfSyncDelete) {
    this.totalOutOfSyncDelete = totalOutOfSyncDelete;
  }

  @JsonProperty("correlated.total.out.sync.update.records")
  public Integer getCorrelatedTotalOutOfSyncUpdate() {
    return correlatedTotalOutOfSyncUpdate;
  }

  @JsonProperty("correlated.total.out.sync.update.records")
  public void setCorrelatedTotalOutOfSyncUpdate(Integer correlatedTotalOutOfSyncUpdate) {
    this.correlatedTotalOutOfSyncUpdate = correlatedTotalOutOfSyncUpdate;
  }

  @JsonProperty("correlated.total.out.sync.insert.records")
  public Integer getCorrelatedTotalOutOfSyncInsert() {
    return correlatedTotalOutOfSyncInsert;
  }

  @JsonProperty("correlated.total.out.sync.insert.records")
  public void setCorrelatedTotalOutOfSyncInsert(Integer correlatedTotalOutOfSyncInsert) {
    this.correlatedTotalOutOfSyncInsert = correlatedTotalOutOfSyncInsert;
  }

  @JsonProperty("correlated.total.out.sync.delete.records")
  public Integer getCorrelatedTotalOutOfSyncDelete() {
    return correlatedTotalOutOfSyncDelete;
  }

  @JsonProperty("correlated.total.out.sync.delete.records")
  public void setCorrelatedTotalOutOfSyncDelete(Integer correlatedTotalOutOfSyncDelete) {
    this.correlatedTotalOutOfSyncDelete = correlatedTotalOutOfSyncDelete;
  }

  /**
   * Returns the raw list that was stored, so callers see the same list object the setter received.
   */
  @JsonProperty("incremental.out.sync.details")
  public List getIncrementalOutOfSyncDetails() {
    return incrementalOutOfSyncDetails;
  }

  @JsonProperty("incremental.out.sync.details")
  public void setIncrementalOutOfSyncDetails(
      List<DataCompareExecutionRowDetailsResponse> incrementalOutOfSyncDetails) {
    this.incrementalOutOfSyncDetails = incrementalOutOfSyncDetails;
  }

  @JsonProperty("correlated.incremental.out.sync.details")
  public List getCorrelatedIncrementalOutOfSyncDetails() {
    return correlatedIncrementalOutOfSyncDetails;
  }

  @JsonProperty("correlated.incremental.out.sync.details")
  public void setCorrelatedIncrementalOutOfSyncDetails(
      List<DataCompareExecutionRowDetailsResponse> correlatedIncrementalOutOfSyncDetails) {
    this.correlatedIncrementalOutOfSyncDetails = correlatedIncrementalOutOfSyncDetails;
  }

  @JsonProperty("total.out.sync.details")
  public List getTotalOutOfSyncDetails() {
    return totalOutOfSyncDetails;
  }

  @JsonProperty("total.out.sync.details")
  public void setTotalOutOfSyncDetails(List<DataCompareExecutionRowDetailsResponse> totalOutOfSyncDetails) {
    this.totalOutOfSyncDetails = totalOutOfSyncDetails;
  }

  @JsonProperty("correlated.total.out.sync.details")
  public List getCorrelatedTotalOutOfSyncDetails() {
    return correlatedTotalOutOfSyncDetails;
  }

  @JsonProperty("correlated.total.out.sync.details")
  public void setCorrelatedTotalOutOfSyncDetails(
      List<DataCompareExecutionRowDetailsResponse> correlatedTotalOutOfSyncDetails) {
    this.correlatedTotalOutOfSyncDetails = correlatedTotalOutOfSyncDetails;
  }

  @JsonProperty("compare.pair.consistent")
  public Boolean getComparePairConsistent() {
    return comparePairConsistent;
  }

  @JsonProperty("compare.pair.consistent")
  public void setComparePairConsistent(Boolean comparePairConsistent) {
    this.comparePairConsistent = comparePairConsistent;
  }

  /**
   * Error keys use hyphens while every other key uses dots.
   */
  @JsonProperty("error-code")
  public String getErrorCode() {
    return errorCode;
  }

  @JsonProperty("error-code")
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  @JsonProperty("error-message")
  public String getErrorMessage() {
    return errorMessage;
  }

  @JsonProperty("error-message")
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Creates a fully populated response for one execution; the definition supplies id and name, the
   * execution supplies status, markers, counts and errors, and the pair supplies the entity names.
   * The boolean flags choose between incremental and full reporting and whether a checksum
   * consistency flag is shown.
   */
  public static DataCompareExecutionDetailsResponse getDataCompareJobExecutionInstance(
      DcJobCompareExecution dcJobCompareExecution,
      Pair<String, String> sourceTargetEntityPair,
      List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowDetailsResponses,
      List<DataCompareExecutionRowDetailsResponse> dataCompareExecutionRowIncrementalDetailsResponse,
      boolean incremental,
      boolean consistentResult, boolean isChecksum, DcJobCompareDefinition dcJobCompareDefinition) {

    DataCompareExecutionDetailsResponse dataCompareExecutionDetailsResponse = new DataCompareExecutionDetailsResponse();

    // The compare id comes from the definition while the submission id comes from the execution,
    // so several submissions of one compare share the compare id.
    dataCompareExecutionDetailsResponse.setCompareId(String.valueOf(dcJobCompareDefinition.getId()));
    dataCompareExecutionDetailsResponse.setCompareSubmissionId(
        String.valueOf(dcJobCompareExecution.getId()));
    dataCompareExecutionDetailsResponse.setCompareName(dcJobCompareDefinition.getName());
    dataCompareExecutionDetailsResponse.setCompareStatus(dcJobCompareExecution.getStatus());
    // The pair's key is treated as the source entity and its value as the target entity.
    dataCompareExecutionDetailsResponse.setSourceEntity(sourceTargetEntityPair.getKey());
    dataCompareExecutionDetailsResponse.setTargetEntity(sourceTargetEntityPair.getValue());
    dataCompareExecutionDetailsResponse.setStartProcessedIdentifier(
        dcJobCompareExecution.getStartProcessedIdentifier());
    dataCompareExecutionDetailsResponse.setLastProcessedIdentifier(
        dcJobCompareExecution.getLastProcessedIdentifier());
    dataCompareExecutionDetailsResponse.setStartProcessedTimestamp(
        dcJobCompareExecution.getStartProcessedTimestamp());
    dataCompareExecutionDetailsResponse.setLastProcessedTimestamp(
        dcJobCompareExecution.getLastProcessedTimestamp());

    // consistentResult is ignored unless isChecksum is true.
    if(isChecksum) {
      dataCompareExecutionDetailsResponse.setComparePairConsistent(consistentResult);
    }
    // Incremental mode: stored counts describe this increment, and totals are derived from the
    // full row list.
    if (incremental) {
      dataCompareExecutionDetailsResponse.setIncrementalOutOfSyncUpdate(
          dcJobCompareExecution.getOutOfSyncUpdate());
      dataCompareExecutionDetailsResponse.setIncrementalOutOfSyncDelete(
          dcJobCompareExecution.getOutOfSyncDelete());
      dataCompareExecutionDetailsResponse.setIncrementalOutOfSyncInsert(
          dcJobCompareExecution.getOutOfSyncInsert());
      dataCompareExecutionDetailsResponse.setIncrementNoOfSourceRowsProcessed(
          dcJobCompareExecution.getNoOfSourceRowsProcessed());
      dataCompareExecutionDetailsResponse.setIncrementNoOfTargetRowsProcessed(
          dcJobCompareExecution.getNoOfTargetRowsProcessed());

      // Counters restart at zero for each call, so totals reflect only the list passed in.
      int totalOutOfSyncInsert = 0;
      int totalOutOfSyncUpdate = 0;
      int totalOutOfSyncDelete = 0;

      // Example: row types INSERT, UPDATE, INSERT, MERGE give insert 2, update 1, delete 0, with
      // MERGE logged. Matching is exact and case-sensitive, so "insert" falls to default; a null
      // type or a null list throws NullPointerException here.
      for (DataCompareExecutionRowDetailsResponse rowDetailsResponse : dataCompareExecutionRowDetailsResponses) {
        switch (rowDetailsResponse.getOutOfSyncType()) {
          case "INSERT":
            totalOutOfSyncInsert++;
            break;
          case "UPDATE":
            totalOutOfSyncUpdate++;
            break;
          case "DELETE":
            totalOutOfSyncDelete++;
            break;
          default:
            log.info("unknown out of sync type {}", rowDetailsResponse.getOutOfSyncType());
            break;
        }
      }

      // The int counters are boxed on the way in, so in incremental mode these totals are never
      // null.
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncUpdate(totalOutOfSyncUpdate);
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncDelete(totalOutOfSyncDelete);
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncInsert(totalOutOfSyncInsert);

      // The incremental details list is shown beside the full list used for counting, so the
      // totals match the total details entries of known types.
      dataCompareExecutionDetailsResponse.setIncrementalOutOfSyncDetails(
          dataCompareExecutionRowIncrementalDetailsResponse);
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncDetails(
          dataCompareExecutionRowDetailsResponses);
    } else {

      // Full mode: the execution's stored counts are reported directly as totals and no counting
      // is done.
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncUpdate(
          dcJobCompareExecution.getOutOfSyncUpdate());
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncDelete(
          dcJobCompareExecution.getOutOfSyncDelete());
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncInsert(
          dcJobCompareExecution.getOutOfSyncInsert());
      // Total row counts are set only here; the incremental row-count fields stay null and are
      // omitted.
      dataCompareExecutionDetailsResponse.setNoOfSourceRowsProcessed(
          dcJobCompareExecution.getNoOfSourceRowsProcessed());
      dataCompareExecutionDetailsResponse.setNoOfTargetRowsProcessed(
          dcJobCompareExecution.getNoOfTargetRowsProcessed());
      // The list passed as the incremental-details parameter becomes the total details; the other
      // row-detail list is not read in this mode.
      dataCompareExecutionDetailsResponse.setTotalOutOfSyncDetails(
          dataCompareExecutionRowIncrementalDetailsResponse);
    }

    // Error code and message are copied last, in both modes, from the same execution record.
    dataCompareExecutionDetailsResponse.setErrorCode(dcJobCompareExecution.getErrorCode());
    dataCompareExecutionDetailsResponse.setErrorMessage(dcJobCompareExecution.getErrorMessage());

    return dataCompareExecutionDetailsResponse;
  }

  /**
   * Adds the correlated execution's results to an existing response, touching only the correlated
   * fields. It mirrors the factory's branching: incremental mode copies stored counts to the
   * correlated incremental fields and recounts totals from dcRowDetailsResponseList; full mode
   * copies stored counts to the correlated totals.
   */
  public void setCorrelatedComparePairData(DcJobCompareExecution correlatedDcJobCompareExecution,
      List<DataCompareExecutionRowDetailsResponse> dcIncrementalRowDetailsResponseList,
      List<DataCompareExecutionRowDetailsResponse> dcRowDetailsResponseList,
      boolean incremental) {
    if (incremental) {
      // Stored counts of the correlated execution are treated as incremental counts here, just as
      // the factory does for the main execution.
      this.setCorrelatedIncrementalOutOfSyncUpdate(
          correlatedDcJobCompareExecution.getOutOfSyncUpdate());
      this.setCorrelatedIncrementalOutOfSyncDelete(
          correlatedDcJobCompareExecution.getOutOfSyncDelete());
      this.setCorrelatedIncrementalOutOfSyncInsert(
          correlatedDcJobCompareExecution.getOutOfSyncInsert());

      // Same counting rules as the factory: exact uppercase matches only, unknown types logged and
      // skipped, and a null type or list throws.
      int totalOutOfSyncInsert = 0;
      int totalOutOfSyncUpdate = 0;
      int totalOutOfSyncDelete = 0;

      for (DataCompareExecutionRowDetailsResponse rowDetailsResponse : dcRowDetailsResponseList) {
        switch (rowDetailsResponse.getOutOfSyncType()) {
          case "INSERT":
            totalOutOfSyncInsert++;
            break;
          case "UPDATE":
            totalOutOfSyncUpdate++;
            break;
          case "DELETE":
            totalOutOfSyncDelete++;
            break;
          default:
            log.info("unknown out of sync type {}", rowDetailsResponse.getOutOfSyncType());
            break;
        }
      }

      // Correlated totals hold the counts derived from dcRowDetailsResponseList, not the
      // correlated execution's stored counts.
      this.setCorrelatedTotalOutOfSyncUpdate(totalOutOfSyncUpdate);
      this.setCorrelatedTotalOutOfSyncDelete(totalOutOfSyncDelete);
      this.setCorrelatedTotalOutOfSyncInsert(totalOutOfSyncInsert);

      // Both correlated lists are stored as given, so later changes to them show up in this
      // response.
      this.setCorrelatedIncrementalOutOfSyncDetails(dcIncrementalRowDetailsResponseList);
      this.setCorrelatedTotalOutOfSyncDetails(dcRowDetailsResponseList);
    } else {
      // Full mode leaves the correlated incremental fields null, so they are omitted from the
      // JSON.
      this.setCorrelatedTotalOutOfSyncUpdate(
          correlatedDcJobCompareExecution.getOutOfSyncUpdate());
      this.setCorrelatedTotalOutOfSyncDelete(
          correlatedDcJobCompareExecution.getOutOfSyncDelete());
      this.setCorrelatedTotalOutOfSyncInsert(
          correlatedDcJobCompareExecution.getOutOfSyncInsert());
      // As in the factory's full mode, the incremental-named list becomes the correlated total
      // details and dcRowDetailsResponseList is not read.
      this.setCorrelatedTotalOutOfSyncDetails(dcIncrementalRowDetailsResponseList);
    }
  }
}
