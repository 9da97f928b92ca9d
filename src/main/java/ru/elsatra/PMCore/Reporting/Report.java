/*
 * Collects fields for a status or error report through chainable setters and posts them as JSON
 * over HTTP. Each setter stores its argument and returns the same object, so calls can be chained.
 * Send does nothing unless setSend(true) was called. When it is enabled, it starts a background
 * thread that serializes ReportSinglton.report with Gson, keeping only the @Expose fields. It
 * posts the result to the PMEngine address with "report" appended when that address is set, and
 * otherwise to a fixed default.
 */
package ru.elsatra.PMCore.Reporting;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import ru.elsatra.PMCore.PMEngine;

public class Report {
    @Expose
    private  String APP_STAGE;

    @Expose
    private  String APP_ID;

    @Expose
    private  String REPORT_ID;

    @Expose
    private  String CODE_STATUS;

    @Expose
    private  String CODE_PROCEDURE;

    @Expose
    private  String CODE_MODULE;

    @Expose
    private  String CODE_MESSAGE;

    @Expose
    private  String ENV_HOST;

    @Expose
    private  String ENV_SN;

    @Expose
    private  String ENV_NAME;

    @Expose
    private  String PHONE_MODEL;

    @Expose
    private  String PHONE_VERSION;

    @Expose
    private  String PHONE_ID;

    @Expose
    private  String APP_VERSION;

    private boolean isSend = false;

    public Report setCodeStatus(@Nullable String status) {
        this.CODE_STATUS = status;
        return this;
    }

    public Report setProcedure(@Nullable String procedure) {
        this.CODE_PROCEDURE = procedure;
        return this;
    }

    public Report setStage(@Nullable String stage) {
        this.APP_STAGE = stage;
        return this;
    }

    public Report setModule(@Nullable String module) {
        this.CODE_MODULE = module;
        return this;
    }

    public Report setReportId(@Nullable String report) {
        this.REPORT_ID = report;
        return this;
    }

    public Report setMobilApi(@Nullable String app_id) {
        this.APP_ID = app_id;
        return this;
    }

    public Report setClientOs(@Nullable String phone_version) {
        this.PHONE_VERSION = phone_version;
        return this;
    }

    public Report setClientAppVersion(@Nullable String version) {
        this.APP_VERSION = version;
        return this;
    }

    public Report setClientDeviceName(@Nullable String phone_model) {
        this.PHONE_MODEL = phone_model;
        return this;
    }

    public Report setPhoneId(@Nullable String phone_id) {
        this.PHONE_ID = phone_id;
        return this;
    }

    public Report setHost(@Nullable String host) {
        this.ENV_HOST = host;
        return this;
    }

    public Report setDeviceSN(@Nullable String sn) {
        this.ENV_SN = sn;
        return this;
    }

    public Report setDeviceName(@Nullable String env_name) {
        this.ENV_NAME = env_name;
        return this;
    }

    public Report setMessage(@Nullable String msg) {
        this.CODE_MESSAGE = msg;
        return this;
    }

    public Report setSend(@NotNull boolean send) {
        this.isSend = send;
        return this;
    }

    public void Send(){

        if (isSend)
        {
            // The request runs on its own thread, so Send returns before it finishes and gives the
            // caller no result or error.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // the engine's address override, when set, takes the report too
                    String url = PMEngine.getAddress() != null ? PMEngine.getAddress() + "report" : "https://reporting.example/";

                    // Only the fourteen @Expose fields are written, and fields that are still null
                    // are left out, because Gson skips nulls by default.
                    Gson  gson= new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // The JSON comes from the shared ReportSinglton.report, not from this
                    // instance, so setters called on another Report reach the request only if that
                    // object is the shared one.
                    String json = gson.toJson(ReportSinglton.report);

                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(JSON, json);
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                    try
                    {
                        Response response = client.newCall(request).execute();
                        // Reading the body consumes the response. Its content is discarded.
                        response.body().string();

                    } catch (IOException e) {
                        // Network failures are only printed, and the report is not sent again.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
