#!/usr/bin/env python3
"""Stand-in for the Yandex AI Studio completion service, as no language model can be had here: it
answers with the user text's sentences capitalised and ended with a full stop, and 401 without
the Api-Key and x-folder-id headers. Usage: yandex_completion.py [port] (8765)."""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Completion(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/foundationModels/v1/completion":
            return self.reply(404, {})
        if not self.headers.get("Authorization", "").startswith("Api-Key ") or not self.headers.get("x-folder-id"):
            return self.reply(401, {})
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        text = " ".join(m["text"] for m in request["messages"] if m["role"] == "user")
        sentences = [s[0].upper() + s[1:] for s in re.split(r"(?<=[.!?])\s+", text.strip()) if s]
        answer = " ".join(s if s[-1] in ".!?" else s + "." for s in sentences)
        self.reply(200, {"result": {"alternatives": [{"message": {"role": "assistant", "text": answer}}]}})

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Completion).serve_forever()
