#!/usr/bin/env python3
"""Stand-in for the app's backend: its ".../services" address and its file host.

    python3 stubs/backend/server.py PORT      (listens on 127.0.0.1:PORT)

POST /services takes the URL-encoded JSON request that the app sends (followed by "=" when it
comes as a form parameter) and answers URL-encoded JSON {opFlag, serviceResult}, serviceResult
being a JSON string. Users come from users.json, the app's version from app.json. GET serves
files/ (the APK, and books under BookDir/). Each request it answers is printed.
"""
import json
import os
import secrets
import sys
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


USERS = load("users.json")
APP = load("app.json")
tokens = {}  # token -> user
logins = {}  # token -> login count


def login(request, host):
    args = request.get("args", {})
    user = next((u for u in USERS if u["userName"] == args.get("userName")), None)
    if user is None or user["password"] != args.get("password"):
        return {"result": "false", "errorMessage": "用户名或密码错误"}
    if request.get("serviceModule") not in user["modules"]:
        return {"result": "false", "errorMessage": "该账号无权使用此模块"}
    token = secrets.token_hex(16)
    tokens[token] = user
    return {"result": "true", "token": token}


def user_info(request, host):
    user = tokens.get(request.get("token"))
    if user is None:
        return {"flag": "false", "error": "登录已失效，请重新登录"}
    return {"flag": "true", "result": {"userInfo": {"uuid": user["uuid"], "userName": user["userName"]}}}


def app_infos(request, host):
    return {"result": {"type": "android", "versionCode": APP["versionCode"],
                       "path": "http://%s/%s" % (host, APP["apk"])}}


def login_count(request, host):
    token = request.get("token")
    logins[token] = logins.get(token, 0) + 1
    return {"result": "true", "count": logins[token]}


SERVICES = {"login": login, "getUserInfo": user_info, "getAppInfos": app_infos, "0139000": login_count}


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, "files"), **kwargs)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            request = json.loads(urllib.parse.unquote_plus(body.rstrip("=")))
            number = request.get("serviceNumber")
            service = SERVICES.get(number)
            if service is None:
                reply = {"opFlag": "false", "errorMessage": "未知服务 %s" % number}
            else:
                result = service(request, self.headers.get("Host"))
                reply = {"opFlag": "true", "serviceResult": json.dumps(result, ensure_ascii=False)}
        except ValueError as e:
            request, reply = {}, {"opFlag": "false", "errorMessage": "请求格式错误: %s" % e}
        who = request.get("token") or request.get("args", {}).get("userName", "")
        print("POST %s %s %s -> %s" % (request.get("serviceNumber"), request.get("serviceModule"), who,
                                       json.dumps(reply, ensure_ascii=False)), flush=True)
        data = urllib.parse.quote_plus(json.dumps(reply, ensure_ascii=False)).encode("ascii")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        if self.command != "POST":
            print("%s %s" % (self.command, fmt % args), flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("backend stand-in on http://127.0.0.1:%d/services" % server.server_address[1], flush=True)
    server.serve_forever()
