/*
 * Part of the stand-in for the REST services (see RestServer): asynchronous jobs
 * (geoprocessing submitJob, exportTiles, estimateExportTilesSize, createReplica) with their
 * status, messages and results, and the output files that jobs write.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/** Jobs that run on the server's job threads, and the output folder they write to. */
final class Jobs {

    /** The work of a job: fills in the job's results and messages, or throws to fail it. */
    interface Work {
        void run(Job job) throws Exception;
    }

    /** One job: its status (the REST API's esriJob* names), messages, inputs and results. */
    static final class Job {
        final String id = "j" + UUID.randomUUID().toString().replace("-", "");
        /**
         * The only statuses here are esriJobSubmitted, esriJobExecuting, esriJobSucceeded,
         * esriJobFailed and esriJobCancelled; the REST API's esriJobWaiting, esriJobTimedOut and
         * esriJobCancelling never appear.
         */
        volatile String status = "esriJobSubmitted";
        final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
        final Map<String, Object> inputs = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();
        volatile Future<?> future;
        /** The job's resource in another form than the geoprocessing one (replica jobs). */
        volatile java.util.function.Function<Job, Map<String, Object>> view;

        /** Moves from one status to the next, unless the job has left the first (cancelled). */
        synchronized boolean move(String from, String to, String text) {
            if (!status.equals(from)) {
                return false;
            }
            status = to;
            message(to.equals("esriJobFailed") ? "esriJobMessageTypeError" : "esriJobMessageTypeInformative", text);
            return true;
        }

        void message(String type, String text) {
            messages.add(Json.obj("type", type, "description", text));
        }

        void result(String name, String dataType, Object value) {
            results.put(name, Json.obj("paramName", name, "dataType", dataType, "value", value));
        }

        Map<String, Object> resource(boolean withMessages) {
            Map<String, Object> res = new TreeMap<>();
            results.keySet().forEach(k -> res.put(k, Json.obj("paramUrl", "results/" + k)));
            Map<String, Object> in = new TreeMap<>();
            inputs.keySet().forEach(k -> in.put(k, Json.obj("paramUrl", "inputs/" + k)));
            return Json.obj("jobId", id, "jobStatus", status, "results", res, "inputs", in,
                    "messages", withMessages ? new ArrayList<>(messages) : List.of());
        }
    }

    private final RestServer server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** Output files by path under /arcgis/rest/directories/arcgisoutput/. */
    final Map<String, byte[]> output = new ConcurrentHashMap<>();

    Jobs(RestServer server) {
        this.server = server;
    }

    Job submit(Map<String, String> inputs, Work work) {
        Job job = new Job();
        job.inputs.putAll(inputs);
        job.inputs.keySet().removeAll(List.of("f", "token"));
        job.message("esriJobMessageTypeInformative", "Submitted.");
        jobs.put(job.id, job);
        job.future = server.jobs.submit(() -> {
            if (!job.move("esriJobSubmitted", "esriJobExecuting", "Executing...")) {
                return;
            }
            try {
                work.run(job);
                job.move("esriJobExecuting", "esriJobSucceeded", "Succeeded.");
            } catch (Exception e) {
                if (job.move("esriJobExecuting", "esriJobFailed", e.getMessage() == null ? e.toString() : e.getMessage())) {
                    job.message("esriJobMessageTypeError", "Failed.");
                }
            }
        });
        return job;
    }

    /** Runs the work at once on the calling thread (execute), failing with a 500 fault. */
    static Job now(Map<String, String> inputs, Work work) {
        Job job = new Job();
        job.inputs.putAll(inputs);
        job.message("esriJobMessageTypeInformative", "Executing...");
        try {
            work.run(job);
        } catch (Call.Fault f) {
            throw f;
        } catch (Exception e) {
            throw new Call.Fault(500, "Error executing tool: " + e.getMessage());
        }
        job.message("esriJobMessageTypeInformative", "Succeeded.");
        job.status = "esriJobSucceeded";
        return job;
    }

    /** Answers jobs/<id>[/results/<p>|/messages|/cancel]. */
    void handle(Call c, List<String> path) throws IOException {
        Job job = path.size() > 1 ? jobs.get(path.get(1)) : null;
        if (job == null) {
            throw new Call.Fault(404, "Job not found");
        }
        String op = path.size() > 2 ? path.get(2) : "";
        switch (op) {
            case "":
                c.json(job.view != null ? job.view.apply(job) : job.resource(true));
                return;
            case "messages":
                c.json(Json.obj("jobId", job.id, "messages", new ArrayList<>(job.messages)));
                return;
            case "cancel":
                // A cancel goes straight to esriJobCancelled, with no esriJobCancelling step in
                // between.
                if (job.move("esriJobSubmitted", "esriJobCancelled", "Cancelled.")
                        || job.move("esriJobExecuting", "esriJobCancelled", "Cancelled.")) {
                    job.future.cancel(true);
                }
                c.json(Json.obj("jobId", job.id, "jobStatus", job.status));
                return;
            case "results":
                if (path.size() > 3) {
                    Object r = job.results.get(path.get(3));
                    if (r != null) {
                        c.json(r);
                        return;
                    }
                }
                throw new Call.Fault(400, "Invalid parameter");
            default:
                throw new Call.Fault(400, "Unsupported operation: " + op);
        }
    }

    /** Lists or downloads an output path: folders as JSON, files as their bytes. */
    void directory(Call c, String path) throws IOException {
        byte[] file = output.get(path);
        if (file != null) {
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            c.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + path.substring(path.lastIndexOf('/') + 1));
            c.send(200, type, file);
            return;
        }
        String prefix = path.isEmpty() ? "" : path + "/";
        Map<String, Object> folders = new TreeMap<>();
        List<Object> files = new ArrayList<>();
        String base = c.base + "/arcgis/rest/directories/arcgisoutput/" + prefix;
        new TreeMap<>(output).forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                String rest = k.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash < 0) {
                    files.add(Json.obj("name", rest, "size", v.length, "url", base + rest));
                } else {
                    String n = rest.substring(0, slash);
                    folders.put(n, Json.obj("name", n, "url", base + n));
                }
            }
        });
        if (files.isEmpty() && folders.isEmpty()) {
            throw new Call.Fault(404, "Not found: " + path);
        }
        c.json(Json.obj("name", path.substring(path.lastIndexOf('/') + 1), "folders", new ArrayList<>(folders.values()), "files", files));
    }
}
