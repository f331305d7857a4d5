#!/usr/bin/env python3
"""Stand-in for the set-top-box test server: not the real server, which commands devices.

It serves what the runner calls: the web page under /app/, the REST API under /api/v1/, and it
reads the bare git repository that the test pack (Stbt-Project) is pushed to. A job "runs" for
--seconds per test case; its results are the files of the recording folder named as each test
case under --recordings (stdout.log, imageToSave*.png, video.webm).
"""
import argparse
import html
import itertools
import json
import os
import subprocess
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = """<!DOCTYPE html>
<html><head><title>Automated</title></head><body>
<h1>Automated tests</h1>
<p>Branch <select id="branch-selector">%s</select></p>
<p>Test cases <select name="tests" multiple>%s</select></p>
<p>Category <input name="category"></p>
<p>Remote control <select name="remote-controls">%s</select></p>
<button id="stop" style="display:none">Stop</button>
<script>
setInterval(function () {
  var request = new XMLHttpRequest();
  request.onreadystatechange = function () {
    if (request.readyState == 4 && request.status == 200) {
      document.getElementById('stop').style.display = request.responseText == 'running' ? '' : 'none';
    }
  };
  request.open('GET', '/api/v1/running', true);
  request.send(null);
}, 1000);
</script>
</body></html>
"""


class StandIn:
    def __init__(self, args):
        self.args = args
        self.jobs = {}  # job id -> (end time, [(test case, result id)])
        self.results = {}  # result id -> test case
        self.ids = itertools.count(1)
        self.lock = threading.Lock()

    def git(self, *words):
        return subprocess.run(["git", "--git-dir", self.args.repo, *words],
                              capture_output=True, text=True)

    def branches(self):
        out = self.git("for-each-ref", "--format=%(refname:short) %(objectname)", "refs/heads").stdout
        return [line.split(" ") for line in out.splitlines()]

    def test_cases(self):
        return sorted(name for name in os.listdir(self.args.recordings)
                      if os.path.isdir(os.path.join(self.args.recordings, name)))

    def page(self):
        def options(pairs):
            return "".join('<option value="%s"%s>%s</option>' % (html.escape(value), extra, html.escape(text))
                           for value, text, extra in pairs)
        branches = [(b, "%s (%s)" % (b, sha), ' label="%s (%s)"' % (html.escape(b), sha))
                    for b, sha in self.branches()]
        tests = [(name, name, "") for name in self.test_cases()]
        remotes = [(name, name, "") for name in self.args.remote_control]
        return PAGE % (options(branches), options(tests), options(remotes))

    def running(self):
        return any(end > time.time() for end, _ in self.jobs.values())

    def run_tests(self, body):
        revision = str(body.get("test_pack_revision", ""))
        cases = body.get("test_cases", [])
        remote = body.get("remote_control")
        if not revision or self.git("cat-file", "-e", revision + "^{commit}").returncode != 0:
            return 400, {"error": "unknown test pack revision: %s" % revision}
        offered = self.test_cases()
        missing = [case for case in cases if case not in offered]
        if not cases or missing:
            return 400, {"error": "no recording for test cases: %s" % missing}
        if remote not in self.args.remote_control:
            return 400, {"error": "remote control not offered: %s" % remote}
        with self.lock:
            job = str(next(self.ids))
            results = []
            for case in cases:
                result = str(next(self.ids))
                self.results[result] = case
                results.append((case, result))
            self.jobs[job] = (time.time() + self.args.seconds * len(cases), results)
        print("job %s: revision %s, test cases %s, remote control %s" % (job, revision, cases, remote), flush=True)
        return 200, {"job_uid": "/" + job}

    def job_results(self, job):
        if job not in self.jobs:
            return 404, {"error": "unknown job: %s" % job}
        end, results = self.jobs[job]
        if end > time.time():
            return 200, []
        return 200, [{"test_case": case, "result_id": "/" + result} for case, result in results]

    def artifacts(self, result):
        folder = os.path.join(self.args.recordings, self.results[result])
        return {name: {"size": os.path.getsize(os.path.join(folder, name))} for name in sorted(os.listdir(folder))}


def handler(stand_in):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            if not self.path.startswith("/api/v1/running"):  # the page asks that every second
                super().log_message(*args)

        def send(self, status, body, kind="application/json"):
            if not isinstance(body, bytes):
                body = (json.dumps(body, indent=1) if kind == "application/json" else body).encode()
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            parts = self.path.split("?")[0].strip("/").split("/")
            if parts[0] == "app":
                return self.send(200, stand_in.page(), "text/html; charset=utf-8")
            if parts[:2] != ["api", "v1"]:
                return self.send(404, {"error": "not found"})
            rest = parts[2:]
            if rest == ["running"]:
                return self.send(200, "running" if stand_in.running() else "idle", "text/plain")
            if len(rest) == 3 and rest[0] == "jobs" and rest[2] == "results":
                return self.send(*stand_in.job_results(rest[1]))
            if len(rest) >= 3 and rest[0] == "result" and rest[2] == "artifacts" and rest[1] in stand_in.results:
                artifacts = stand_in.artifacts(rest[1])
                if len(rest) == 3:
                    return self.send(200, artifacts)
                if len(rest) == 4 and rest[3] in artifacts:
                    path = os.path.join(stand_in.args.recordings, stand_in.results[rest[1]], rest[3])
                    with open(path, "rb") as f:
                        return self.send(200, f.read(), "application/octet-stream")
            self.send(404, {"error": "not found"})

        def do_POST(self):
            if self.path.rstrip("/") != "/api/v1/run_tests":
                return self.send(404, {"error": "not found"})
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            except ValueError:
                return self.send(400, {"error": "body is not JSON"})
            self.send(*stand_in.run_tests(body))

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--repo", required=True, help="bare git repository of the test pack")
    parser.add_argument("--recordings", required=True, help="one folder per test case")
    parser.add_argument("--remote-control", action="append", help="offered remote control (default roku)")
    parser.add_argument("--seconds", type=float, default=5, help="how long each test case runs")
    args = parser.parse_args()
    args.remote_control = args.remote_control or ["roku"]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(StandIn(args)))
    print("stand-in serving on port %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
