/*
 * Names the four states a progress report can take, including a warning state.
 */
package com.dallator.cnArcher.model;

public enum ProgressStatus {
    IN_PROGRESS, COMPLETED, ERROR, WARNING
}
