#!/usr/bin/env python3
"""Stand-in for the app store's HTTP API server, for tests and local runs.

The real store server can't be had, so this small program answers the GET
endpoints that src/main/java/app/download/StoreApiClient.kt calls. Every answer
is computed from the invented catalogue in stubs/catalog.json: category
filtering, search, the version protocol, and the size and md5 of the APK files,
which are real minimal APKs built with aapt at start-up. Images are solid-colour
PNG placeholders made in memory. Standard library only.

Usage:
  python3 stubs/store_server.py [--port N] [--host 127.0.0.1] [--catalog PATH]
                                [--upgrade-type T] [--upgrade-md5 HEX]
--port 0 picks a free port. Once listening, one line
"listening on http://HOST:PORT/" is printed to stdout. SIGTERM/SIGINT stop it.

Responses use the envelope {"code": 0, "message": "ok", "data": {...}}; errors
use a non-2xx status with {"code": <status>, "message": "<text>"}. File URLs are
emitted as http://HOST:PORT/<expiry>/<32 hex>/<path> (HOST:PORT from the request's
Host header); the server serves them by dropping the two leading segments, and
also serves the plain /img/... and /apk/... paths.
"""

import argparse
import hashlib
import json
import os
import re
import shutil
import signal
import struct
import subprocess
import sys
import tempfile
import time
import zlib
from concurrent.futures import ThreadPoolExecutor
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
AAPT = shutil.which("aapt") or "/usr/bin/aapt"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
API = "/api/v1/client"
IMAGE_SIZES = {"icon": (120, 120), "cover": (466, 262), "shot": (960, 540)}
SCREENSHOTS_PER_APP = 3
# Expiry part of signed URLs: stable for a day, so URLs stay the same across restarts.
EXPIRES = int(time.time()) // 86400 * 86400 + 30 * 86400
SIGNED = re.compile(r"^/(\d{10})/([0-9a-f]{32})/(.+)$")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


# ── Files: APKs built with aapt, PNGs made in memory ──

def build_apk(workdir, name, package, version_code, version_name, min_sdk, target_sdk):
    """Builds an APK holding only a binary AndroidManifest.xml; returns its path."""
    src = os.path.join(workdir, name + "_src")
    os.makedirs(src, exist_ok=True)
    manifest = os.path.join(src, "AndroidManifest.xml")
    with open(manifest, "w", encoding="utf-8") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                f'package={quoteattr(package)} android:versionCode="{int(version_code)}" '
                f'android:versionName={quoteattr(version_name)}>'
                f'<uses-sdk android:minSdkVersion="{int(min_sdk)}" '
                f'android:targetSdkVersion="{int(target_sdk)}"/><application/></manifest>\n')
    out = os.path.join(workdir, name + ".apk")
    proc = subprocess.run([AAPT, "package", "-f", "-M", manifest, "-I", FRAMEWORK_RES, "-F", out],
                          capture_output=True, text=True)
    if proc.returncode != 0 or not os.path.isfile(out):
        raise RuntimeError(f"aapt failed for {package}: {proc.stderr.strip()}")
    return out


def file_info(path):
    with open(path, "rb") as f:
        data = f.read()
    return {"file": path, "size": len(data), "md5": hashlib.md5(data).hexdigest()}


@lru_cache(maxsize=128)
def make_png(width, height, rgb):
    """A valid solid-colour RGB PNG."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def colour_for(name):
    digest = hashlib.md5(name.encode("utf-8")).digest()
    return tuple(48 + b % 176 for b in digest[:3])


# ── Catalogue ──

class Store:
    def __init__(self, catalog_path, workdir, upgrade_type, upgrade_md5):
        with open(catalog_path, encoding="utf-8") as f:
            cat = json.load(f)
        self.version = int(cat["version"])
        self.store = cat["store"]
        self.categories = cat["categories"]
        self.codes = {c["code"] for c in self.categories}
        self.apps = cat["apps"]
        self.by_id = {a["id"]: a for a in self.apps}
        self.recommend = [self.by_id[i] for i in cat.get("recommend", [])]
        self.ops = {code: [dict(row, apps=[self.by_id[i] for i in row["apps"]]) for row in rows]
                    for code, rows in cat.get("ops", {}).items()}
        self.ranking = cat.get("ranking", {})
        self.contact = cat.get("contact", {})
        self.upgrade_type = upgrade_type
        self.upgrade_md5 = upgrade_md5
        for a in self.apps:
            if a["category"] not in self.codes:
                raise ValueError(f"app {a['id']}: unknown category {a['category']}")

        # Paths the server serves: images by kind, APKs by file.
        self.images = {}
        for a in self.apps:
            self.images[f"img/icon_{a['id']}.png"] = "icon"
            self.images[f"img/cover_{a['id']}.png"] = "cover"
            for n in range(1, SCREENSHOTS_PER_APP + 1):
                self.images[f"img/shot_{a['id']}_{n}.png"] = "shot"
        jobs = {f"apk/{a['id']}.apk": (a["id"], a["packageName"], a["versionCode"], a["version"],
                                       a.get("minSdk", 21), max(a.get("minSdk", 21), 29))
                for a in self.apps}
        s = self.store
        self.store_apk = f"apk/store-{s['versionCode']}.apk"
        jobs[self.store_apk] = ("store", s["packageName"], s["versionCode"], s["versionName"],
                                s.get("minSdk", 21), s.get("targetSdk", 29))
        with ThreadPoolExecutor(max_workers=8) as pool:
            futures = {path: pool.submit(build_apk, workdir, *args) for path, args in jobs.items()}
            self.apks = {path: file_info(fut.result()) for path, fut in futures.items()}

    def category(self, code, allow_all=False):
        if not code:
            raise ApiError(400, "缺少参数 category")
        if code in self.codes or (allow_all and code == "ALL"):
            return code
        raise ApiError(404, "分类不存在")

    def search(self, keyword):
        kw = keyword.strip().casefold()
        if not kw:
            return []
        def text(a):
            return " ".join([a["name"], a.get("keywords", ""), a["packageName"]] + a.get("tags", []))
        return [a for a in self.apps if kw in text(a).casefold()]


# ── HTTP ──

class Handler(BaseHTTPRequestHandler):
    server_version = "StoreStub/1.0"
    store = None  # set in main()

    def log_message(self, fmt, *args):  # quiet: tests may not drain stderr
        pass

    def do_GET(self):
        try:
            parts = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(parts.query).items()}
            path = parts.path
            routes = {
                f"{API}/upgrade/check": self.upgrade_check,
                f"{API}/store/categories": self.categories,
                f"{API}/store/apps": self.apps_by_category,
                f"{API}/store/recommend": self.recommend,
                f"{API}/store/ops": self.ops,
                f"{API}/store/ranking": self.ranking,
                f"{API}/store/contact": self.contact,
                f"{API}/store/search": self.search,
            }
            if path in routes:
                self.send_json(200, {"code": 0, "message": "ok", "data": routes[path](query)})
            elif path.startswith(f"{API}/store/apps/"):
                app_id = unquote(path[len(f"{API}/store/apps/"):])
                self.send_json(200, {"code": 0, "message": "ok", "data": self.app_detail(app_id)})
            else:
                self.serve_file(path)
        except ApiError as e:
            self.send_json(e.status, {"code": e.status, "message": e.message})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # keep the server alive; report as a server error
            print(f"store_server: error on {self.path}: {e!r}", file=sys.stderr)
            self.send_json(500, {"code": 500, "message": "服务器内部错误"})

    # ── helpers ──

    def send_body(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_body(status, "application/json; charset=utf-8", body)

    def url(self, path):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        token = hashlib.md5(f"{EXPIRES}/{path}".encode("utf-8")).hexdigest()
        return f"http://{host}/{EXPIRES}/{token}/{path}"

    def app_json(self, a):
        apk = self.store.apks[f"apk/{a['id']}.apk"]
        return {
            "id": a["id"], "name": a["name"], "packageName": a["packageName"],
            "slogan": a.get("slogan", ""), "description": a.get("description", ""),
            "version": a["version"], "versionCode": a["versionCode"],
            "size": apk["size"], "md5": apk["md5"],
            "downloadUrl": self.url(f"apk/{a['id']}.apk"),
            "iconUrl": self.url(f"img/icon_{a['id']}.png"),
            "coverUrl": self.url(f"img/cover_{a['id']}.png"),
            "keywords": a.get("keywords", ""), "score": a.get("score", 5.0),
            "category": a["category"],
            "screenshots": [self.url(f"img/shot_{a['id']}_{n}.png")
                            for n in range(1, SCREENSHOTS_PER_APP + 1)],
            "updatedAt": a.get("updatedAt", ""), "rank": a.get("rank", 0),
            "tags": a.get("tags", []), "downloadCount": str(a.get("downloadCount", "")),
        }

    def versioned(self, query, make_payload):
        """Version protocol: the client's version equal to the current one → notModified.
        resign=1 asks for freshly signed URLs, so it always gets the full data."""
        current = self.store.version
        try:
            since = int(query.get("version", "0"))
        except ValueError:
            since = 0
        if since == current and query.get("resign") != "1":
            return {"notModified": True, "version": current}
        return {"version": current, **make_payload()}

    # ── endpoints ──

    def upgrade_check(self, query):
        try:
            client_build = int(self.headers.get("Client-Build", "0").strip() or 0)
        except ValueError:
            client_build = 0
        s = self.store.store
        if int(s["versionCode"]) <= client_build:
            return {"hasUpgrade": False}
        apk = self.store.apks[self.store.store_apk]
        kind = self.store.upgrade_type
        return {
            "hasUpgrade": True, "versionCode": s["versionCode"], "versionName": s["versionName"],
            "title": s.get("title", ""), "description": s.get("description", ""),
            "forceUpdate": kind == "FORCED", "allowAutoUpgrade": s.get("allowAutoUpgrade", True),
            "upgradeType": kind, "apkUrl": self.url(self.store.store_apk),
            "apkSize": apk["size"], "apkMd5": self.store.upgrade_md5 or apk["md5"],
            "minVersionCode": s.get("minVersionCode", 0),
        }

    def categories(self, query):
        return self.versioned(query, lambda: {"categories": [
            {"id": c.get("id", c["code"]), "code": c["code"], "name": c["name"], "sortOrder": i,
             "layout": c["layout"], "showIcon": c.get("showIcon", True)}
            for i, c in enumerate(self.store.categories)]})

    def apps_by_category(self, query):
        code = self.store.category(query.get("category", ""), allow_all=True)
        apps = [a for a in self.store.apps if code == "ALL" or a["category"] == code]
        return self.versioned(query, lambda: {"apps": [self.app_json(a) for a in apps]})

    def recommend(self, query):
        return self.versioned(query, lambda: {"apps": [self.app_json(a) for a in self.store.recommend]})

    def ops(self, query):
        code = self.store.category(query.get("category", ""))
        rows = self.store.ops.get(code, [])
        return self.versioned(query, lambda: {"rows": [
            dict(row, apps=[self.app_json(a) for a in row["apps"]]) for row in rows]})

    def ranking(self, query):
        code = self.store.category(query.get("category", ""))
        def column(col):
            apps = [a for a in self.store.apps if a["category"] == col["category"]]
            apps.sort(key=lambda a: (a.get("rank") or 10 ** 6, -a.get("score", 0)))
            return {"id": col["id"], "title": col["title"], "apps": [self.app_json(a) for a in apps[:6]]}
        return self.versioned(query, lambda: {"rows": [column(c) for c in self.store.ranking.get(code, [])]})

    def contact(self, query):
        return dict(self.store.contact)

    def search(self, query):
        return {"apps": [self.app_json(a) for a in self.store.search(query.get("keyword", ""))]}

    def app_detail(self, app_id):
        app = self.store.by_id.get(app_id)
        if app is None:
            raise ApiError(404, "应用不存在")
        related = [a for a in self.store.apps if a["category"] == app["category"] and a is not app][:6]
        return {"app": self.app_json(app), "related": [self.app_json(a) for a in related]}

    def serve_file(self, path):
        m = SIGNED.match(path)
        rel = unquote(m.group(3) if m else path.lstrip("/"))
        if rel in self.store.images:
            w, h = IMAGE_SIZES[self.store.images[rel]]
            self.send_body(200, "image/png", make_png(w, h, colour_for(rel)))
        elif rel in self.store.apks:
            with open(self.store.apks[rel]["file"], "rb") as f:
                data = f.read()
            self.send_body(200, "application/vnd.android.package-archive", data)
        else:
            raise ApiError(404, "接口或文件不存在")


def main(argv=None):
    p = argparse.ArgumentParser(description="Stand-in store API server for tests and local runs.")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    p.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    p.add_argument("--upgrade-type", default="", choices=["", "SILENT", "MANUAL", "NORMAL", "FORCED"],
                   help='upgradeType advertised by upgrade/check ("" = prompted)')
    p.add_argument("--upgrade-md5", default="", help="advertise this md5 instead of the real one")
    args = p.parse_args(argv)

    workdir = tempfile.mkdtemp(prefix="store-stub-")
    try:
        Handler.store = Store(args.catalog, workdir, args.upgrade_type, args.upgrade_md5.lower())
        server = ThreadingHTTPServer((args.host, args.port), Handler)
    except Exception as e:
        shutil.rmtree(workdir, ignore_errors=True)
        print(f"store_server: {e}", file=sys.stderr)
        return 1

    def stop(signum, frame):
        raise KeyboardInterrupt
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)

    print(f"listening on http://{args.host}:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(workdir, ignore_errors=True)
    return 0


if __name__ == "__main__":
    sys.exit(main())
