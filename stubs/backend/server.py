#!/usr/bin/env python3
"""Stand-in for the keyboard's backend, which can't be had here: a small HTTP server with every
endpoint that network/FennerixApi.kt calls, Python standard library only.

It also stands in for two outside services: the SMS gateway (a login code is printed on this
console instead of being texted) and the AI model (replies are composed from the request by the
word lists below, not by a language model).

    python3 stubs/backend/server.py --port 8787

serves http://127.0.0.1:8787; --port 0 takes a free port. The first line printed names the
address. config.json, updates.json and assets/ beside this file hold what it serves.
"""
import argparse
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, "assets")
PROVIDER = "stand-in"
MODEL = "word-list-composer"

GOAL_LINES = {
    "continue": ["我在听，你接着说", "这个我想多了解一点", "然后呢，我挺想知道后面的"],
    "flirt": ["跟你聊天我会不自觉笑出来", "有点想你了，是认真的", "你这样说我会心动的"],
    "meet": ["要不我们找个时间见面聊", "这周哪天方便，我们当面说", "一起吃个饭慢慢聊吧"],
    "comfort": ["辛苦了，先别硬撑", "我陪着你，慢慢来", "不用急着整理情绪，我在"],
    "apologize": ["这件事是我没做好，对不起", "让你难受了，我会认真改", "我不找借口，想好好弥补"],
    "refuse": ["这次我可能不太方便", "我想先说清楚，这个我暂时不能答应", "我不想勉强答应又做不到"],
    "praise": ["你这样真的很难得", "说真的，你做得挺好的", "我很喜欢你处理这件事的方式"],
    "urge": ["想确认一下，今天能有结果吗", "方便的话尽快回我一下", "我这边需要尽快确定安排"],
}
TONE_ENDINGS = {
    "balanced": ["。", "，你觉得呢？"],
    "smart": ["，我想先接住你的意思。", "，我们一起想想怎么做。"],
    "playful": ["，哈哈。", "，先认真三秒钟。"],
    "sincere": ["，这是我的真心话。", "，我会放在心上。"],
    "cool": ["。", "，先这样。"],
    "sweet": ["呀～", "，抱抱你。"],
    "firm": ["，这点我想说清楚。", "，不想再含糊了。"],
    "restrained": ["，我先不把话说满。", "，给我一点时间好好回应。"],
}


class Backend:
    """Everything the server remembers: login codes, tokens, answered requests and counters."""

    def __init__(self):
        self.lock = threading.Lock()
        self.codes = {}
        self.tokens = set()
        self.answered = {}
        self.feedback = []
        self.events = []
        self.replies = 0

    def compose(self, incoming, draft, goal, tone, count, avoid):
        topic = incoming.strip().splitlines()[0][:12] if incoming.strip() else ""
        lines = GOAL_LINES.get(goal, GOAL_LINES["continue"])
        endings = TONE_ENDINGS.get(tone, TONE_ENDINGS["balanced"])
        pool = []
        if draft.strip():
            pool += [draft.strip() + ending for ending in endings]
        for ending in endings:
            for line in lines:
                pool.append(line + ending)
                if topic:
                    pool.append("关于“%s”，%s%s" % (topic, line, ending))
        seen, out = set(avoid), []
        for reply in pool:
            if reply not in seen:
                seen.add(reply)
                out.append(reply)
        return out[:count]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    args = parser.parse_args()
    backend = Backend()

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *values):
            pass

        def reply(self, status, body):
            data = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def base_url(self):
            return "http://%s:%d" % self.server.server_address[:2]

        def authorized(self):
            auth = self.headers.get("Authorization", "")
            return auth.startswith("Bearer ") and auth[7:] in backend.tokens

        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query)
            if url.path == "/app/config":
                with open(os.path.join(HERE, "config.json"), encoding="utf-8") as f:
                    config = json.load(f)
                config["primaryApiBaseUrl"] = config.get("primaryApiBaseUrl") or self.base_url()
                return self.reply(200, config)
            if url.path == "/app/update":
                group = query.get("group", ["beta"])[0]
                with open(os.path.join(HERE, "updates.json"), encoding="utf-8") as f:
                    releases = [r for r in json.load(f) if r["group"] == group]
                if not releases:
                    return self.reply(404, {"message": "no release for group %s" % group})
                return self.reply(200, max(releases, key=lambda r: r["versionCode"]))
            if url.path == "/admin/ai-status":
                status = {"provider": PROVIDER, "model": MODEL, "replies": backend.replies,
                          "feedback": len(backend.feedback), "events": len(backend.events)}
                if query.get("probe") == ["1"]:
                    started = time.monotonic()
                    probe = backend.compose("在吗", "", "continue", "balanced", 1, [])
                    status.update(ok=len(probe) == 1, latencyMs=int((time.monotonic() - started) * 1000))
                return self.reply(200, status)
            if url.path == "/admin/ai-chat-quality-self-test":
                samples = [("今天好累", "comfort", "sweet"), ("周末有空吗", "meet", "smart"), ("你怎么不回我", "apologize", "sincere")]
                results = []
                for incoming, goal, tone in samples:
                    first = backend.compose(incoming, "", goal, tone, 3, [])
                    second = backend.compose(incoming, "", goal, tone, 3, first)
                    results.append({"incomingText": incoming, "goal": goal, "tone": tone,
                                    "nonEmpty": len(first) == 3 and all(first),
                                    "distinct": len(set(first)) == len(first),
                                    "avoidsShown": len(second) == 3 and not set(first) & set(second)})
                ok = all(r["nonEmpty"] and r["distinct"] and r["avoidsShown"] for r in results)
                return self.reply(200, {"ok": ok, "samples": results})
            if url.path == "/app/assets/manifest":
                files = sorted(os.path.relpath(os.path.join(d, n), ASSETS).replace(os.sep, "/")
                               for d, _, names in os.walk(ASSETS) for n in names)
                version = max((int(os.path.getmtime(os.path.join(ASSETS, n))) for n in files), default=0)
                return self.reply(200, {"version": version,
                                        "assets": [{"name": n, "url": "/app/assets/files/" + n} for n in files]})
            if url.path.startswith("/app/assets/files/"):
                name = url.path[len("/app/assets/files/"):]
                path = os.path.realpath(os.path.join(ASSETS, name))
                if not path.startswith(os.path.realpath(ASSETS) + os.sep) or not os.path.isfile(path):
                    return self.reply(404, {"message": "no asset %s" % name})
                with open(path, "rb") as f:
                    data = f.read()
                self.send_response(200)
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
            self.reply(404, {"message": "no such endpoint"})

        def do_POST(self):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                return self.reply(400, {"message": "body is not JSON"})
            path = urlparse(self.path).path
            if path == "/auth/sms/request":
                phone = str(body.get("phone", "")).strip()
                if not phone:
                    return self.reply(400, {"message": "手机号不能为空"})
                code = "%06d" % secrets.randbelow(1000000)
                with backend.lock:
                    backend.codes[phone] = code
                print("SMS code for %s: %s" % (phone, code), flush=True)
                return self.reply(200, {"message": "验证码已发送到 %s" % phone})
            if path == "/auth/sms/verify":
                phone, code = str(body.get("phone", "")).strip(), str(body.get("code", "")).strip()
                with backend.lock:
                    if not code or backend.codes.get(phone) != code:
                        return self.reply(401, {"message": "验证码错误"})
                    del backend.codes[phone]
                    token = secrets.token_hex(16)
                    backend.tokens.add(token)
                return self.reply(200, {"accessToken": token})
            if not self.authorized():
                return self.reply(401, {"message": "请先登录"})
            if path == "/ai/replies":
                started = time.monotonic()
                key = json.dumps(body, sort_keys=True, ensure_ascii=False)
                with backend.lock:
                    cached = key in backend.answered
                    replies = backend.answered.get(key) or backend.compose(
                        str(body.get("incomingText", "")), str(body.get("userDraft", "")),
                        str(body.get("goal", "continue")), str(body.get("tone", "balanced")),
                        int(body.get("replyCount", 3)), [str(a) for a in body.get("avoidReplies", [])])
                    backend.answered[key] = replies
                    backend.replies += 1
                return self.reply(200, {"replies": replies, "provider": PROVIDER, "model": MODEL, "cached": cached,
                                        "degraded": False, "latencyMs": int((time.monotonic() - started) * 1000)})
            if path in ("/feedback/reply", "/analytics/events"):
                with backend.lock:
                    (backend.feedback if path == "/feedback/reply" else backend.events).append(body)
                return self.reply(200, {"message": "recorded"})
            self.reply(404, {"message": "no such endpoint"})

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Backend stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
