#!/usr/bin/env python3
# Stand-in for an OpenTSDB server, which needs HBase and can't be had here. It takes POST /api/put with one data
# point or a list of them, answers 204 when each has a metric, a timestamp, a value and at least one tag (else 400),
# and prints each point it took as one line: metric timestamp value tagk=tagv ...
# Usage: python3 stubs/tsdb.py [port]   (default 4242)
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def valid(point):
    return (isinstance(point, dict) and all(key in point for key in ("metric", "timestamp", "value"))
            and isinstance(point.get("tags"), dict) and len(point["tags"]) > 0)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/api/put":
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        batch = body if isinstance(body, list) else [body]
        if not all(valid(point) for point in batch):
            self.send_error(400)
            return
        for point in batch:
            tags = " ".join("%s=%s" % tag for tag in point["tags"].items())
            print(point["metric"], point["timestamp"], point["value"], tags, flush=True)
        self.send_response(204)
        self.end_headers()

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 4242), Handler).serve_forever()
