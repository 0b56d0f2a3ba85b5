/*
 * Stand-in for the maker's native library (served as /dev-linux-amd64.so), which cannot be had.
 * Written from the Java callers and ../shared/native-contract.md; the build puts it on the test
 * classpath only, never into the library's jar.
 * It sends requests for real (libcurl) and runs scenarios as integration or load tests in this
 * process. Docker, Kubernetes, the worker, the mocker, the tester and the dashboard cannot run
 * here: those calls are plain stand-ins that keep a little state in memory.
 * Not honoured: a request's data_override, func_handler and func_handler_type; a load test's
 * numThreads, targetRPS, atOnce and rampUp (its runs are one after another).
 * Returned memory is never freed by the caller.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <cjson/cJSON.h>
#include <curl/curl.h>

static char *fmt(const char *f, ...) {
    va_list ap;
    char *s = NULL;
    va_start(ap, f);
    if (vasprintf(&s, f, ap) < 0) {
        s = NULL;
    }
    va_end(ap);
    return s;
}

static int empty(const char *s) {
    return s == NULL || *s == '\0';
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static cJSON *get(const cJSON *o, const char *key) {
    return cJSON_GetObjectItemCaseSensitive(o, key);
}

static const char *str_of(const cJSON *o, const char *key) {
    const cJSON *v = get(o, key);
    return cJSON_IsString(v) ? v->valuestring : NULL;
}

/* Sets key to v, replacing what was there. */
static void put(cJSON *o, const char *key, cJSON *v) {
    if (get(o, key)) {
        cJSON_ReplaceItemInObjectCaseSensitive(o, key, v);
    } else {
        cJSON_AddItemToObject(o, key, v);
    }
}

/* A value as text: a string as it is, anything else as its JSON. */
static char *text_of(const cJSON *v) {
    return cJSON_IsString(v) ? strdup(v->valuestring) : cJSON_PrintUnformatted(v);
}

static char *lower(char *s) {
    for (char *c = s; *c; c++) {
        *c = tolower((unsigned char) *c);
    }
    return s;
}

static char *trim(char *s) {
    while (isspace((unsigned char) *s)) {
        s++;
    }
    char *e = s + strlen(s);
    while (e > s && isspace((unsigned char) e[-1])) {
        *--e = '\0';
    }
    return s;
}

typedef struct {
    char *s;
    size_t n;
} Buf;

static void add(Buf *b, const char *p, size_t k) {
    b->s = realloc(b->s, b->n + k + 1);
    memcpy(b->s + b->n, p, k);
    b->n += k;
    b->s[b->n] = '\0';
}

static void adds(Buf *b, const char *p) {
    add(b, p, strlen(p));
}

/* ---- Plain stand-ins: clusters, the worker, the mocker, the tester and the dashboard ---- */

static int local_cluster;
static cJSON *workers; /* namespace -> worker image */

char *getKubeConfigPath(void) {
    const char *path = getenv("KUBECONFIG");
    if (!empty(path)) {
        return strdup(path);
    }
    const char *home = getenv("HOME");
    return fmt("%s/.kube/config", home ? home : "");
}

char *addKubeconfigWrapper(const char *context, const char *clusterName, const char *kubeConfigPath) {
    if (access(kubeConfigPath, R_OK) != 0) {
        return fmt("cannot read kubeconfig %s", kubeConfigPath);
    }
    return NULL;
}

char *applyLocalWrapper(void) {
    if (local_cluster) {
        return strdup("local cluster already exists");
    }
    local_cluster = 1;
    return NULL;
}

char *removeLocalWrapper(void) {
    if (!local_cluster) {
        return strdup("no local cluster");
    }
    local_cluster = 0;
    return NULL;
}

char *deployBeldevexWorkerWrapper(const char *namespace, const char *kubePath, const char *kubeContext,
                                  const char *clusterName, const char *workerImage, int localImage) {
    if (empty(namespace)) {
        return strdup("a namespace is needed to deploy the worker");
    }
    if (!workers) {
        workers = cJSON_CreateObject();
    }
    put(workers, namespace, cJSON_CreateString(workerImage ? workerImage : ""));
    return NULL;
}

char *deleteBeldevexWorkerWrapper(const char *namespace, const char *kubePath, const char *kubeContext,
                                  const char *clusterName) {
    if (!get(workers, namespace)) {
        return fmt("no worker in namespace %s", namespace);
    }
    cJSON_DeleteItemFromObjectCaseSensitive(workers, namespace);
    return NULL;
}

/* Checks a mock or test description and its target, and says where it would go. */
static char *hand_over(const char *what, const char *namespace, const char *address, const char *text) {
    if (empty(text)) {
        return fmt("the %s description is empty", what);
    }
    if (empty(address) && empty(namespace)) {
        return fmt("no target for the %s: give an address or a namespace", what);
    }
    if (!empty(address)) {
        fprintf(stderr, "%s: %zu bytes of description for %s\n", what, strlen(text), address);
    } else {
        fprintf(stderr, "%s: %zu bytes of description for namespace %s\n", what, strlen(text), namespace);
    }
    return NULL;
}

char *applyMockDescriptionWrapper(const char *namespace, const char *kubePath, const char *kubeContext,
                                  const char *clusterName, const char *address, const char *mockYaml,
                                  const char *reserved1, const char *reserved2) {
    return hand_over("mocker", namespace, address, mockYaml);
}

char *runTesterStartWrapper(const char *namespace, const char *kubePath, const char *kubeContext,
                            const char *clusterName, const char *address, const char *testYaml, int sync) {
    return hand_over("tester", namespace, address, testYaml);
}

char *deployDockerDashboardWrapper(const char *network) {
    fprintf(stderr, "dashboard: docker network %s\n", network);
    return NULL;
}

char *deployK8sDashboardWrapper(const char *namespace) {
    fprintf(stderr, "dashboard: kubernetes namespace %s\n", namespace);
    return NULL;
}

/* ---- Request names ---- */

char *getRequestName(const char *path, const char *method) {
    char *method_lower = lower(strdup(method));
    char *all = fmt("%s_%s", method_lower, path);
    char *out = all;
    for (const char *p = all; *p; p++) {
        if (isalnum((unsigned char) *p)) {
            *out++ = *p;
        } else if (out > all && out[-1] != '_') {
            *out++ = '_';
        }
    }
    if (out > all && out[-1] == '_') {
        out--;
    }
    *out = '\0';
    free(method_lower);
    return all;
}

/* ---- Sending one request ---- */

typedef struct {
    long code;
    Buf body;
    cJSON *headers; /* lower-case name -> value */
    cJSON *cookies; /* from Set-Cookie */
    double ms;
} Resp;

static size_t on_body(char *p, size_t size, size_t n, void *data) {
    add(&((Resp *) data)->body, p, size * n);
    return size * n;
}

static size_t on_header(char *p, size_t size, size_t n, void *data) {
    Resp *r = data;
    size_t k = size * n;
    const char *colon = memchr(p, ':', k);
    if (k >= 5 && strncmp(p, "HTTP/", 5) == 0) {
        /* A new response (after a redirect or a 100 Continue): keep only its headers. */
        cJSON_Delete(r->headers);
        cJSON_Delete(r->cookies);
        r->headers = cJSON_CreateObject();
        r->cookies = cJSON_CreateObject();
    } else if (colon) {
        char *name = strndup(p, colon - p);
        char *value = strndup(colon + 1, k - (colon - p) - 1);
        char *v = trim(value), *key = lower(trim(name));
        put(r->headers, key, cJSON_CreateString(v));
        if (strcmp(key, "set-cookie") == 0) {
            char *semi = strchr(v, ';');
            if (semi) {
                *semi = '\0';
            }
            char *eq = strchr(v, '=');
            if (eq) {
                *eq = '\0';
                put(r->cookies, trim(v), cJSON_CreateString(eq + 1));
            }
        }
        free(name);
        free(value);
    }
    return k;
}

/* Appends the pairs of a JSON object, URL-encoded and joined by '&'. */
static void add_encoded(CURL *curl, Buf *b, const cJSON *params) {
    const cJSON *p;
    cJSON_ArrayForEach(p, params) {
        char *value = text_of(p);
        char *k = curl_easy_escape(curl, p->string, 0);
        char *v = curl_easy_escape(curl, value, 0);
        if (b->n) {
            adds(b, "&");
        }
        adds(b, k);
        adds(b, "=");
        adds(b, v);
        curl_free(k);
        curl_free(v);
        free(value);
    }
}

/* The path with each {key} replaced by path_params[key]. */
static void add_path(Buf *b, const char *path, const cJSON *params) {
    while (path && *path) {
        const char *close = *path == '{' ? strchr(path, '}') : NULL;
        char *key = close ? strndup(path + 1, close - path - 1) : NULL;
        const cJSON *v = key ? get(params, key) : NULL;
        if (v) {
            char *value = text_of(v);
            adds(b, value);
            free(value);
            path = close + 1;
        } else {
            add(b, path++, 1);
        }
        free(key);
    }
}

static void resp_free(Resp *r) {
    free(r->body.s);
    cJSON_Delete(r->headers);
    cJSON_Delete(r->cookies);
}

/* Sends a request given as RequestV2's JSON; fills r, or returns why it could not. */
static char *http_send(const cJSON *req, Resp *r) {
    CURL *curl = curl_easy_init();
    if (!curl) {
        return strdup("curl could not start");
    }
    const char *body = str_of(req, "body");
    Buf url = {0}, query = {0}, form = {0}, cookies = {0};
    adds(&url, str_of(req, "url") ? str_of(req, "url") : "");
    add_path(&url, str_of(req, "path"), get(req, "path_params"));
    add_encoded(curl, &query, get(req, "query_params"));
    if (query.n) {
        adds(&url, strchr(url.s, '?') ? "&" : "?");
        adds(&url, query.s);
    }
    struct curl_slist *headers = NULL;
    const cJSON *h;
    cJSON_ArrayForEach(h, get(req, "headers")) {
        char *value = text_of(h);
        char *line = fmt("%s: %s", h->string, value);
        headers = curl_slist_append(headers, line);
        free(line);
        free(value);
    }
    cJSON_ArrayForEach(h, get(req, "cookies")) {
        char *value = text_of(h);
        char *pair = fmt("%s%s=%s", cookies.n ? "; " : "", h->string, value);
        adds(&cookies, pair);
        free(pair);
        free(value);
    }
    char *method = strdup(empty(str_of(req, "method")) ? "GET" : str_of(req, "method"));
    for (char *c = method; *c; c++) {
        *c = toupper((unsigned char) *c);
    }
    curl_easy_setopt(curl, CURLOPT_URL, url.s);
    curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, method);
    curl_easy_setopt(curl, CURLOPT_NOBODY, (long) (strcmp(method, "HEAD") == 0));
    if (!empty(body)) {
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
    } else if (cJSON_GetArraySize(get(req, "form_params")) > 0) {
        add_encoded(curl, &form, get(req, "form_params"));
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, form.s);
    }
    if (cookies.n) {
        curl_easy_setopt(curl, CURLOPT_COOKIE, cookies.s);
    }
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, r);
    curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, on_header);
    curl_easy_setopt(curl, CURLOPT_HEADERDATA, r);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 60L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    r->headers = cJSON_CreateObject();
    r->cookies = cJSON_CreateObject();
    adds(&r->body, "");

    double start = now_ms();
    CURLcode rc = curl_easy_perform(curl);
    r->ms = now_ms() - start;
    char *err = NULL;
    if (rc != CURLE_OK) {
        err = fmt("%s %s: %s", method, url.s, curl_easy_strerror(rc));
    } else {
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &r->code);
    }
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);
    free(method);
    free(url.s);
    free(query.s);
    free(form.s);
    free(cookies.s);
    return err;
}

char *sendRequestWrapper(const char *address, const char *namespace, const char *kubePath,
                         const char *kubeContext, const char *clusterName, const char *request,
                         const char *dockerNetwork, const char *workerImage, int important) {
    cJSON *req = cJSON_Parse(request);
    if (!req) {
        fprintf(stderr, "sendRequest: the request is not valid JSON\n");
        return strdup("");
    }
    Resp r = {0};
    char *err = http_send(req, &r);
    cJSON_Delete(req);
    if (err) {
        fprintf(stderr, "sendRequest: %s\n", err);
        free(err);
        resp_free(&r);
        return strdup("");
    }
    cJSON *out = cJSON_CreateObject();
    cJSON_AddNumberToObject(out, "status_code", r.code);
    cJSON_AddStringToObject(out, "body", r.body.s);
    cJSON_AddItemToObject(out, "headers", r.headers);
    cJSON_AddItemToObject(out, "cookies", r.cookies);
    free(r.body.s);
    char *reply = cJSON_PrintUnformatted(out);
    cJSON_Delete(out);
    return reply;
}

/* ---- Running scenarios ---- */

typedef struct Stat {
    char *type;
    char *description;
    double *latencies; /* of the executed runs, in milliseconds */
    int executed;
    int fail;
    cJSON *codes; /* code -> count */
    cJSON *logs;  /* code -> the last response, as JSON text */
    struct Stat *next;
} Stat;

typedef struct {
    int load;        /* a load test records statistics, an integration test result entries */
    char *id;
    cJSON *results;
    Stat *stats;     /* in the order they first appear */
    cJSON *requests; /* request name -> code, body, headers, cookies, exports */
    cJSON *exports;  /* scenario name -> its exports */
} Run;

static Stat *stat_of(Run *run, const char *type, const char *description) {
    Stat **s = &run->stats;
    for (; *s; s = &(*s)->next) {
        if (strcmp((*s)->type, type) == 0 && strcmp((*s)->description, description) == 0) {
            return *s;
        }
    }
    *s = calloc(1, sizeof **s);
    (*s)->type = strdup(type);
    (*s)->description = strdup(description);
    (*s)->codes = cJSON_CreateObject();
    (*s)->logs = cJSON_CreateObject();
    return *s;
}

static void stat_add(Stat *s, double ms, int failed) {
    s->latencies = realloc(s->latencies, (s->executed + 1) * sizeof *s->latencies);
    s->latencies[s->executed++] = ms;
    s->fail += failed;
}

static int by_value(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

static double percentile(const double *sorted, int n, int p) {
    int i = (int) ceil(p * n / 100.0) - 1;
    return sorted[i < 0 ? 0 : i];
}

static cJSON *stat_json(Stat *s, int planned) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "Description", s->description);
    cJSON_AddNumberToObject(o, "Count", planned);
    cJSON_AddNumberToObject(o, "Executed", s->executed);
    cJSON_AddNumberToObject(o, "Fail", s->fail);
    if (s->executed) {
        double sum = 0;
        qsort(s->latencies, s->executed, sizeof *s->latencies, by_value);
        for (int i = 0; i < s->executed; i++) {
            sum += s->latencies[i];
        }
        cJSON_AddNumberToObject(o, "AvgLatency", sum / s->executed);
        cJSON_AddNumberToObject(o, "MaxLatency", s->latencies[s->executed - 1]);
        cJSON_AddNumberToObject(o, "MinLatency", s->latencies[0]);
        cJSON_AddNumberToObject(o, "L99thLatency", percentile(s->latencies, s->executed, 99));
        cJSON_AddNumberToObject(o, "L95thLatency", percentile(s->latencies, s->executed, 95));
        cJSON_AddNumberToObject(o, "L90thLatency", percentile(s->latencies, s->executed, 90));
    }
    if (strcmp(s->type, "request") == 0) {
        cJSON_AddItemToObject(o, "CodeTable", cJSON_Duplicate(s->codes, 1));
        cJSON_AddItemToObject(o, "LogTable", cJSON_Duplicate(s->logs, 1));
    }
    return o;
}

/* An integration result entry for a scenario or request, at the end of the results. */
static cJSON *entry(Run *run, const char *type, const char *description, const char *parent) {
    cJSON *e = cJSON_CreateObject();
    char *nested = fmt("%s.%s", run->id, description);
    char *parent_info = parent ? fmt("%s.%s", run->id, parent) : strdup(run->id);
    cJSON_AddStringToObject(e, "type", type);
    cJSON_AddStringToObject(e, "description", description);
    cJSON_AddStringToObject(e, "nestedInfo", nested);
    cJSON_AddStringToObject(e, "parent", parent_info);
    cJSON_AddItemToArray(run->results, e);
    free(nested);
    free(parent_info);
    return e;
}

/* The body as JSON where it parses, else as a string; with a dotted path, what it names. */
static cJSON *body_at(const char *body, const char *path) {
    cJSON *doc = cJSON_Parse(body);
    if (!path) {
        return doc ? doc : cJSON_CreateString(body);
    }
    char *copy = strdup(path), *save = NULL;
    const cJSON *at = doc;
    for (char *seg = strtok_r(copy, ".", &save); seg && at; seg = strtok_r(NULL, ".", &save)) {
        char *end;
        long i = strtol(seg, &end, 10);
        at = cJSON_IsArray(at) && end != seg && *end == '\0' ? cJSON_GetArrayItem(at, i) : get(at, seg);
    }
    cJSON *found = at ? cJSON_Duplicate(at, 1) : NULL;
    free(copy);
    cJSON_Delete(doc);
    return found;
}

static int is_reference(const char *s) {
    s += *s == '+';
    return strncmp(s, "requests.", 9) == 0 || strncmp(s, "vars.", 5) == 0 || strncmp(s, "scenarios.", 10) == 0;
}

/* The name in `prefix["name"]`, or NULL. */
static char *bracketed(const char *s, const char *prefix) {
    size_t k = strlen(prefix);
    if (strncmp(s, prefix, k) != 0 || s[k] != '[' || (s[k + 1] != '"' && s[k + 1] != '\'')) {
        return NULL;
    }
    const char *end = strchr(s + k + 2, s[k + 1]);
    return end && strcmp(end + 1, "]") == 0 ? strndup(s + k + 2, end - s - k - 2) : NULL;
}

/* A copy of what a reference names, or NULL when it names nothing. */
static cJSON *lookup(Run *run, const cJSON *vars, const char *reference) {
    const char *r = reference + (*reference == '+');
    const cJSON *found = NULL;
    const char *dot;
    if (strncmp(r, "vars.", 5) == 0) {
        found = get(vars, r + 5);
    } else if (strncmp(r, "scenarios.", 10) == 0 && (dot = strchr(r + 10, '.'))) {
        char *scenario = strndup(r + 10, dot - r - 10);
        found = get(get(run->exports, scenario), dot + 1);
        free(scenario);
    } else if (strncmp(r, "requests.", 9) == 0 && (dot = strchr(r + 9, '.'))) {
        char *name = strndup(r + 9, dot - r - 9);
        const cJSON *rec = get(run->requests, name);
        const char *rest = dot + 1;
        char *key = NULL;
        free(name);
        if (!rec) {
            return NULL;
        }
        if (strcmp(rest, "code") == 0) {
            found = get(rec, "code");
        } else if (strcmp(rest, "res") == 0 || strncmp(rest, "res.", 4) == 0) {
            return body_at(str_of(rec, "body"), rest[3] ? rest + 4 : NULL);
        } else if ((key = bracketed(rest, "headers"))) {
            found = get(get(rec, "headers"), lower(key));
        } else if ((key = bracketed(rest, "cookies"))) {
            found = get(get(rec, "cookies"), key);
        }
        free(key);
    }
    return found ? cJSON_Duplicate(found, 1) : NULL;
}

/* A string that is a reference becomes what it names; any other value stays as it is. */
static cJSON *resolve(Run *run, const cJSON *vars, const cJSON *v, char **err) {
    if (cJSON_IsString(v) && is_reference(v->valuestring)) {
        cJSON *found = lookup(run, vars, v->valuestring);
        if (!found) {
            *err = fmt("cannot resolve %s", v->valuestring);
        }
        return found;
    }
    return cJSON_Duplicate(v, 1);
}

/* A copy of an object with every value resolved; NULL, with *err set, when one cannot be. */
static cJSON *resolve_all(Run *run, const cJSON *vars, const cJSON *map, char **err) {
    cJSON *out = cJSON_CreateObject();
    const cJSON *v;
    cJSON_ArrayForEach(v, map) {
        cJSON *r = resolve(run, vars, v, err);
        if (!r) {
            cJSON_Delete(out);
            return NULL;
        }
        cJSON_AddItemToObject(out, v->string, r);
    }
    return out;
}

/* One side of a condition: a reference, or a literal number, string, true, false or null. */
static cJSON *operand(Run *run, const cJSON *vars, char *text, char **err) {
    char *s = trim(text), *end;
    size_t n = strlen(s);
    if (is_reference(s)) {
        cJSON *found = lookup(run, vars, s);
        if (!found) {
            *err = fmt("cannot resolve %s", s);
        }
        return found;
    }
    if (n >= 2 && (s[0] == '"' || s[0] == '\'') && s[n - 1] == s[0]) {
        s[n - 1] = '\0';
        return cJSON_CreateString(s + 1);
    }
    if (strcmp(s, "true") == 0 || strcmp(s, "false") == 0) {
        return cJSON_CreateBool(s[0] == 't');
    }
    if (strcmp(s, "null") == 0) {
        return cJSON_CreateNull();
    }
    double d = strtod(s, &end);
    return n && *end == '\0' ? cJSON_CreateNumber(d) : cJSON_CreateString(s);
}

/* Evaluates `a == b` or `a != b`: 1 or 0, or -1 with *err set. */
static int holds(Run *run, const cJSON *vars, const char *condition, char **err) {
    char *c = strdup(condition), *op = NULL, quote = 0;
    for (char *p = c; *p && !op; p++) {
        if (quote) {
            quote = *p == quote ? 0 : quote;
        } else if (*p == '"' || *p == '\'') {
            quote = *p;
        } else if ((*p == '=' || *p == '!') && p[1] == '=') {
            op = p;
        }
    }
    int result = -1;
    if (!op) {
        *err = fmt("cannot read the condition %s", condition);
        free(c);
        return result;
    }
    int negate = *op == '!';
    *op = '\0';
    cJSON *a = operand(run, vars, c, err);
    cJSON *b = a ? operand(run, vars, op + 2, err) : NULL;
    if (a && b) {
        if (cJSON_IsNumber(a) && cJSON_IsNumber(b)) {
            result = a->valuedouble == b->valuedouble;
        } else {
            char *x = text_of(a), *y = text_of(b);
            result = strcmp(x, y) == 0;
            free(x);
            free(y);
        }
        result ^= negate;
    }
    cJSON_Delete(a);
    cJSON_Delete(b);
    free(c);
    return result;
}

/* Records a request's response and statistics or result entry; returns why it failed. */
static char *run_request(Run *run, const cJSON *step_request, const char *path, cJSON *vars) {
    static const char *const resolved[] = {"path_params", "query_params", "headers", "form_params"};
    char *err = NULL, *send_err = NULL;
    cJSON *req = cJSON_Duplicate(step_request, 1);
    const char *name = str_of(req, "name") ? str_of(req, "name") : "request";
    char *description = fmt("%s.%s", path, name);
    cJSON *overrides = resolve_all(run, vars, get(req, "var_override"), &err);
    cJSON *exports = NULL, *v;
    Resp r = {0};
    cJSON_ArrayForEach(v, overrides) {
        put(vars, v->string, cJSON_Duplicate(v, 1));
    }
    for (int i = 0; i < 4 && !err; i++) {
        cJSON *map = get(req, resolved[i]);
        cJSON *values = map ? resolve_all(run, vars, map, &err) : NULL;
        if (values) {
            put(req, resolved[i], values);
        }
    }
    if (err) {
        goto done;
    }
    send_err = http_send(req, &r);
    if (send_err) {
        err = fmt("request %s failed: %s", name, send_err);
    } else {
        cJSON *rec = cJSON_CreateObject();
        cJSON_AddNumberToObject(rec, "code", r.code);
        cJSON_AddStringToObject(rec, "body", r.body.s);
        cJSON_AddItemToObject(rec, "headers", cJSON_Duplicate(r.headers, 1));
        cJSON_AddItemToObject(rec, "cookies", cJSON_Duplicate(r.cookies, 1));
        put(run->requests, name, rec);
        char *expected = get(req, "expected_code") ? text_of(get(req, "expected_code")) : NULL;
        if (!empty(expected) && atol(expected) != r.code) {
            err = fmt("request %s: expected code %s, got %ld", name, expected, r.code);
        }
        free(expected);
        if (!err && (exports = resolve_all(run, vars, get(req, "var_export"), &err))) {
            cJSON_ArrayForEach(v, exports) {
                put(vars, v->string, cJSON_Duplicate(v, 1));
            }
            cJSON_AddItemToObject(rec, "exports", cJSON_Duplicate(exports, 1));
        }
    }

    if (run->load) {
        Stat *s = stat_of(run, "request", description);
        stat_add(s, r.ms, err != NULL);
        if (!send_err) {
            char code[24];
            snprintf(code, sizeof code, "%ld", r.code);
            cJSON *count = get(s->codes, code);
            put(s->codes, code, cJSON_CreateNumber(count ? count->valuedouble + 1 : 1));
            cJSON *log = cJSON_CreateObject(), *response = cJSON_AddObjectToObject(log, "Response");
            cJSON_AddItemToObject(response, "payload", body_at(r.body.s, NULL));
            char *text = cJSON_PrintUnformatted(log);
            put(s->logs, code, cJSON_CreateString(text));
            free(text);
            cJSON_Delete(log);
        }
    } else {
        cJSON *e = entry(run, "request", description, path);
        cJSON_AddStringToObject(e, "status", err ? "failed" : "finished");
        if (err) {
            cJSON_AddStringToObject(e, "error", err);
        }
        if (!send_err) {
            cJSON *output = cJSON_AddObjectToObject(e, "output");
            cJSON_AddNumberToObject(output, "code", r.code);
            cJSON_AddStringToObject(output, "payload", r.body.s);
        }
        cJSON *state = cJSON_AddObjectToObject(e, "state");
        cJSON_AddItemToObject(state, "vars", cJSON_Duplicate(overrides, 1));
        cJSON_AddItemToObject(state, "exports", exports ? cJSON_Duplicate(exports, 1) : cJSON_CreateObject());
        cJSON_AddItemToObject(state, "scenarioVars", cJSON_Duplicate(vars, 1));
    }

done:
    free(send_err);
    resp_free(&r);
    cJSON_Delete(exports);
    cJSON_Delete(overrides);
    cJSON_Delete(req);
    free(description);
    return err;
}

static char *run_scenario(Run *run, const cJSON *scenario, const char *parent);

/* Runs a scenario's steps in order; returns why one failed. */
static char *run_steps(Run *run, const cJSON *scenario, const char *path, cJSON *vars) {
    const cJSON *step;
    cJSON_ArrayForEach(step, get(scenario, "steps")) {
        const cJSON *child = get(step, "scenario"), *exported = get(step, "varExport");
        const char *condition = str_of(step, "assert");
        char *err = NULL;
        if (get(step, "request")) {
            err = run_request(run, get(step, "request"), path, vars);
        } else if (child) {
            char *child_err = run_scenario(run, child, path);
            if (child_err) {
                err = fmt("scenario %s failed: %s", str_of(child, "name"), child_err);
                free(child_err);
            }
        } else if (exported) {
            cJSON *values = resolve_all(run, vars, exported, &err), *v;
            const char *name = str_of(scenario, "name") ? str_of(scenario, "name") : "";
            cJSON *mine = get(run->exports, name);
            if (values && !mine) {
                mine = cJSON_AddObjectToObject(run->exports, name);
            }
            cJSON_ArrayForEach(v, values) {
                put(mine, v->string, cJSON_Duplicate(v, 1));
            }
            cJSON_Delete(values);
        } else if (condition && holds(run, vars, condition, &err) == 0) {
            err = fmt("assert failed: %s", condition);
        }
        if (err) {
            return err;
        }
    }
    return NULL;
}

/* Runs a scenario, with its until and retries; returns why it failed. */
static char *run_scenario(Run *run, const cJSON *scenario, const char *parent) {
    const char *name = str_of(scenario, "name") ? str_of(scenario, "name") : "";
    const char *until = str_of(scenario, "until");
    const cJSON *max_retries = get(scenario, "maxRetries"), *interval = get(scenario, "interval");
    char *path = parent ? fmt("%s.%s", parent, name) : strdup(name);
    cJSON *vars = cJSON_IsObject(get(scenario, "vars")) ? cJSON_Duplicate(get(scenario, "vars"), 1)
                                                         : cJSON_CreateObject();
    Stat *stat = run->load ? stat_of(run, "scenario", path) : NULL;
    cJSON *e = run->load ? NULL : entry(run, "scenario", path, parent);
    int mark = cJSON_GetArraySize(run->results);
    double start = now_ms();

    char *err = run_steps(run, scenario, path, vars);
    for (int tries = 0; !err && !empty(until) && holds(run, vars, until, &err) == 0; tries++) {
        if (tries >= (cJSON_IsNumber(max_retries) ? max_retries->valueint : 0)) {
            err = fmt("until not met: %s", until);
            break;
        }
        sleep(cJSON_IsNumber(interval) && interval->valueint > 0 ? interval->valueint : 0);
        /* Only the last try's results are reported. */
        while (cJSON_GetArraySize(run->results) > mark) {
            cJSON_DeleteItemFromArray(run->results, cJSON_GetArraySize(run->results) - 1);
        }
        err = run_steps(run, scenario, path, vars);
    }
    if (stat) {
        stat_add(stat, now_ms() - start, err != NULL);
    }
    if (e) {
        cJSON_AddStringToObject(e, "status", err ? "failed" : "finished");
        cJSON_AddItemToObject(e, "error", err ? cJSON_CreateString(err) : cJSON_CreateNull());
    }
    cJSON_Delete(vars);
    free(path);
    return err;
}

/* One run of every top-level scenario; returns how many failed. */
static int run_all(Run *run, const cJSON *scenarios) {
    const cJSON *scenario;
    int failed = 0;
    double start = now_ms();
    cJSON_Delete(run->requests);
    cJSON_Delete(run->exports);
    run->requests = cJSON_CreateObject();
    run->exports = cJSON_CreateObject();
    cJSON_ArrayForEach(scenario, scenarios) {
        char *err = run_scenario(run, scenario, NULL);
        failed += err != NULL;
        free(err);
    }
    if (run->load) {
        stat_add(stat_of(run, "load", run->id), now_ms() - start, failed > 0);
    }
    return failed;
}

static int test_count;

char *sendScenarioWrapper(const char *address, const char *dockerNetwork, const char *namespace,
                          const char *kubePath, const char *kubeContext, const char *clusterName,
                          const char *scenario, const char *until, const char *loadTestConfig,
                          const char *dependencyFilePath, const char *workerImage, int importIport, int sync) {
    cJSON *scenarios = cJSON_Parse(scenario), *config = cJSON_Parse(loadTestConfig);
    if (!scenarios || !config) {
        fprintf(stderr, "sendScenario: the scenario or the load test config is not valid JSON\n");
        cJSON_Delete(scenarios);
        cJSON_Delete(config);
        return NULL;
    }
    const cJSON *count = get(config, "count"), *duration = get(config, "duration");
    Run run = {0};
    run.id = fmt("test-%d", ++test_count);
    run.results = cJSON_CreateArray();
    cJSON *test = cJSON_CreateObject();
    cJSON_AddStringToObject(test, "type", "test");
    cJSON_AddStringToObject(test, "description", run.id);
    cJSON_AddItemToArray(run.results, test);
    int failed;
    if (cJSON_IsNumber(count) || cJSON_IsNumber(duration)) {
        run.load = 1;
        Stat *load = stat_of(&run, "load", run.id);
        int stop_on_failure = !cJSON_IsFalse(get(config, "stopOnFailure"));
        int runs = 0;
        double start = now_ms();
        while (cJSON_IsNumber(count) ? runs < count->valueint
                                     : now_ms() - start < duration->valuedouble * 1000) {
            runs++;
            if (run_all(&run, scenarios) && stop_on_failure) {
                break;
            }
        }
        for (Stat *s = run.stats; s; s = s->next) {
            cJSON *e = cJSON_CreateObject();
            cJSON_AddStringToObject(e, "type", s->type);
            cJSON_AddStringToObject(e, "description", s->description);
            cJSON_AddItemToObject(e, "stat", stat_json(s, cJSON_IsNumber(count) ? count->valueint : runs));
            cJSON_AddItemToArray(run.results, e);
        }
        failed = load->fail;
    } else {
        failed = run_all(&run, scenarios);
    }
    cJSON_AddStringToObject(test, "status", failed ? "failed" : "finished");

    cJSON *out = cJSON_CreateObject();
    cJSON_AddStringToObject(out, "id", run.id);
    cJSON_AddItemToObject(out, "results", run.results);
    char *reply = cJSON_PrintUnformatted(out);
    cJSON_Delete(out);
    cJSON_Delete(run.requests);
    cJSON_Delete(run.exports);
    cJSON_Delete(scenarios);
    cJSON_Delete(config);
    while (run.stats) {
        Stat *next = run.stats->next;
        free(run.stats->type);
        free(run.stats->description);
        free(run.stats->latencies);
        cJSON_Delete(run.stats->codes);
        cJSON_Delete(run.stats->logs);
        free(run.stats);
        run.stats = next;
    }
    free(run.id);
    return reply;
}

char *getOverallStatusWrapper(const char *statusJson) {
    cJSON *status = cJSON_Parse(statusJson), *out = cJSON_CreateArray();
    const cJSON *e;
    cJSON_ArrayForEach(e, get(status, "results")) {
        if (!str_of(e, "type") || strcmp(str_of(e, "type"), "scenario") != 0) {
            continue;
        }
        const cJSON *stat = get(e, "stat"), *fail = get(stat, "Fail");
        const char *state = stat ? (cJSON_IsNumber(fail) && fail->valuedouble > 0 ? "failed" : "finished")
                                 : str_of(e, "status");
        cJSON *o = cJSON_CreateObject();
        cJSON_AddItemToObject(o, "name", cJSON_Duplicate(get(e, "description"), 1));
        cJSON_AddItemToObject(o, "status", state ? cJSON_CreateString(state) : cJSON_CreateNull());
        cJSON_AddItemToArray(out, o);
    }
    char *reply = cJSON_PrintUnformatted(out);
    cJSON_Delete(out);
    cJSON_Delete(status);
    return reply;
}
