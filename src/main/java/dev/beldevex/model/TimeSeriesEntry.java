package dev.beldevex.model;

/**
 * One point of a load test's time series; no result fills it yet.
 */
public class TimeSeriesEntry {
}
