package ru.elsatra.PMCore.Reporting;

/** The one report the SDK fills in and sends. */
public class ReportSinglton {
    public static final Report report = new Report();
}
