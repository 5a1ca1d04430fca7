#!/usr/bin/env python3
"""Stands in for the VPN provider's backend (www.vpn-provider.example, api.shield-service.example)
and for its VPN server, on 127.0.0.1 only. Started by start.sh, which makes the key material first.

Ports: HTTPS 443, VPN stand-in TCP port STANDIN_VPN_PORT (1194).

State in stubs/server/state/ (a run may edit it while the server runs; it is read on every request):
  accounts.json  {"<reqid>": {"licence": "1234-5678-9012", "quota": 500, "used": 0, "start": <s>,
                  "end": <s>, "type": 0, "premium_end": 0}, ...}
                 quota/used in MB, dates in Unix seconds, type 0 free .. 3 premium flatrate
                 (quota -1 = unlimited). A used-up quota: set "used" >= "quota".
  vpn_closed     while this file exists the VPN port does not listen (connections are refused)
                 and open VPN connections are closed.
  certs/         <licence>.crt and <licence>.key made by createcert.
  ca.crt ca.key server.crt server.key truststore.p12, server.log, windows_requests.log, server.pid
"""
import hashlib, json, os, random, re, select, socket, ssl, subprocess, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(HERE, 'state')
ACCOUNTS = os.path.join(STATE, 'accounts.json')
CERTS = os.path.join(STATE, 'certs')
VPN_PORT = int(os.environ.get('STANDIN_VPN_PORT', '1194'))
SOS = '/scripts/products/sos/'
lock = threading.Lock()


def load():
    try:
        with open(ACCOUNTS) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def save(accounts):
    with open(ACCOUNTS + '.tmp', 'w') as f:
        json.dump(accounts, f, indent=1)
    os.replace(ACCOUNTS + '.tmp', ACCOUNTS)


def account(reqid):
    """The account of a request id; a new one gets a free account with a new licence."""
    with lock:
        accounts = load()
        if reqid not in accounts:
            now = int(time.time())
            licence = '-'.join('%04d' % random.randrange(10000) for _ in range(3))
            accounts[reqid] = dict(licence=licence, quota=500, used=0, start=now,
                                   end=now + 30 * 86400, type=0, premium_end=0)
            save(accounts)
        return accounts[reqid]


def known_licence(licence):
    return any(a.get('licence') == licence for a in load().values())


def countries():
    with open(os.path.join(HERE, 'os_servers.xml')) as f:
        return re.findall(r'code="([^"]+)"', f.read())


def create_cert(serial):
    os.makedirs(CERTS, exist_ok=True)
    base = os.path.join(CERTS, serial)
    subprocess.run(['openssl', 'req', '-new', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=' + serial,
                    '-keyout', base + '.key', '-out', base + '.csr'], check=True, capture_output=True)
    subprocess.run(['openssl', 'x509', '-req', '-in', base + '.csr', '-CA', os.path.join(STATE, 'ca.crt'),
                    '-CAkey', os.path.join(STATE, 'ca.key'), '-set_serial', str(random.getrandbits(63)),
                    '-days', '3650', '-sha256', '-out', base + '.crt'], check=True, capture_output=True)
    os.remove(base + '.csr')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.rstrip('/')
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        status, body = 200, None
        if path == SOS + 'getlicense' and q.get('reqid'):
            body = account(q['reqid'])['licence']
        elif path == SOS + 'createcert':
            serial = q.get('serial', '')
            ok = known_licence(serial)
            if ok:
                create_cert(serial)
            body = '1' if ok else '0'
        elif path == SOS + 'getcert':
            name = q.get('file', '')
            file = os.path.join(STATE, 'ca.crt') if name == 'sos.crt' else os.path.join(CERTS, name)
            if name and os.path.basename(name) == name and os.path.isfile(file):
                with open(file) as f:
                    body = f.read()
        elif path == SOS + 'getserver.php':
            ok = known_licence(q.get('i')) and q.get('c') in countries()
            body = '127.0.0.1:%d:1:%s' % (VPN_PORT, q['c']) if ok else '0'
        elif path == SOS + 'status/index.php' and q.get('reqid'):
            a = account(q['reqid'])
            fields = ';'.join(str(a[k]) for k in ('quota', 'used', 'start', 'end', 'type', 'premium_end'))
            body = fields + ';' + hashlib.md5(fields.encode()).hexdigest()
        elif path == SOS + 'android/extend':
            body = '0;serial does not exist'
        elif path == SOS + 'android/windowsversion':
            ok = re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', q.get('m', '')) is not None
            if ok:
                with lock, open(os.path.join(STATE, 'windows_requests.log'), 'a') as f:
                    f.write(json.dumps(q) + '\n')
            body = '1' if ok else '0'
        elif path == '/scripts/ip/index.php':
            body = self.client_address[0]
        elif path == '/os_servers.xml':
            with open(os.path.join(HERE, 'os_servers.xml')) as f:
                body = f.read()
        if body is None:
            status, body = 404, 'not found'
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/xml' if path.endswith('.xml') else 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET  # HttpURLConnection with doOutput may send a GET as POST; parameters stay in the query

    def log_message(self, fmt, *args):
        with lock, open(os.path.join(STATE, 'server.log'), 'a') as f:
            f.write('%s %s %s\n' % (time.strftime('%H:%M:%S'), self.client_address[0], fmt % args))


def recv(s):
    try:
        return s.recv(4096)
    except OSError:
        return b''


def vpn():
    """The VPN server stand-in: accepts TCP connections and keeps them until the client closes,
    or refuses all while state/vpn_closed exists."""
    listener, conns = None, []
    while True:
        closed = os.path.exists(os.path.join(STATE, 'vpn_closed'))
        if closed and listener:
            for s in [listener] + conns:
                s.close()
            listener, conns = None, []
        if not closed and not listener:
            listener = socket.create_server(('127.0.0.1', VPN_PORT))
        ready = select.select(([listener] if listener else []) + conns, [], [], 0.2)[0]
        for s in ready:
            if s is listener:
                conns.append(listener.accept()[0])
            elif not recv(s):
                s.close()
                conns.remove(s)


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(STATE, 'server.crt'), os.path.join(STATE, 'server.key'))
    https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    serve(https)
    with open(os.path.join(STATE, 'server.pid'), 'w') as f:
        f.write(str(os.getpid()))
    vpn()
