#!/usr/bin/env python3
"""Stand-in for the form server forms.example: HTTPS on 127.0.0.1:443 (stubs/run), taking the
url-encoded form POSTs of RegistForm and sendMessageActivity to /contact_form/contact_form_avon.php.
Each form it receives is appended, decoded, as one JSON line to the record file, and the answer is
the form it received. Usage: form_server.py CERT KEY RECORD"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

cert, key, record = sys.argv[1:4]


class FormHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/contact_form/contact_form_avon.php":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = json.dumps(dict(parse_qsl(body, keep_blank_values=True)), ensure_ascii=False)
        with open(record, "a", encoding="utf-8") as out:
            out.write(form + "\n")
        answer = form.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


server = HTTPServer(("127.0.0.1", 443), FormHandler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
