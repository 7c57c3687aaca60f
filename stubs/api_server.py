#!/usr/bin/env python3
"""Stand-in for the city's API server (it can't be had here): a small HTTP server on loopback.

Every request to /api (GET, or a multipart POST of one file) is answered with
{"code": 100, "content": {...}}, the content computed from the request: its code and content, the
cached location (lng, lat) and geo JSON when sent, and the size of the uploaded file. Code 154
also gets the update link (--update-url) and code 1 the city name (--city), when they are set.
A request without a code is answered with code 101.

    python3 stubs/api_server.py --port 8765 [--update-url URL] [--city NAME]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def reply_for(query, upload, settings):
    if "code" not in query:
        return {"code": 101, "content": None}
    content = {"code": int(query["code"]), "content": query.get("content")}
    if "lng" in query and "lat" in query:
        content["lng"] = float(query["lng"])
        content["lat"] = float(query["lat"])
    if "geo" in query:
        content["geo"] = json.loads(query["geo"])
    if upload is not None:
        content["fileSize"] = len(upload)
    if content["code"] == 154 and settings.update_url:
        content["updateUrl"] = settings.update_url
    if content["code"] == 1 and settings.city:
        content["city"] = settings.city
    return {"code": 100, "content": content}


def multipart_file(body, content_type):
    """The bytes of the first part of a multipart body."""
    boundary = content_type.split("boundary=", 1)[1].strip().encode()
    part = body.split(b"--" + boundary)[1]
    data = part.split(b"\r\n\r\n", 1)[1]
    return data[: -len(b"\r\n")] if data.endswith(b"\r\n") else data


class Handler(BaseHTTPRequestHandler):
    def answer(self, upload):
        url = urlparse(self.path)
        if url.path != "/api":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = json.dumps(reply_for(query, upload, self.server.settings)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.answer(multipart_file(body, self.headers.get("Content-Type", "")))

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--update-url", default="")
    parser.add_argument("--city", default="")
    settings = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", settings.port), Handler)
    server.settings = settings
    print("api stand-in listening on 127.0.0.1:%d" % settings.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
