# Stand-in for the husk-store server: python3 stubs/store.py FOLDER PORT serves on 127.0.0.1
# /api/apps from FOLDER/catalog.json, every other path from FOLDER.
import json, os, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

port = int(sys.argv[2])
os.chdir(sys.argv[1])


class Store(SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/api/apps":
            return super().do_GET()
        with open("catalog.json") as f:
            apps = json.load(f)
        for app in apps:
            app["downloadURL"] = f"http://127.0.0.1:{port}/{app['file']}"
            app["available"] = os.path.isfile(app["file"])
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({"apps": apps}).encode())


ThreadingHTTPServer(("127.0.0.1", port), Store).serve_forever()
