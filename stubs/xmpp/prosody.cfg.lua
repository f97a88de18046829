-- Configuration of Debian's prosody (a real XMPP server, not a stand-in): the app's chat server
-- msg.sampleapp.example, served on this machine only. Started by stubs/xmpp/start, which sets
-- ON_PROSODY_DIR (default target/prosody, relative to the working directory) for data, pid and log.
local dir = ENV_ON_PROSODY_DIR or "target/prosody"

run_as_root = true
certificates = dir
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

-- No TLS, no http, no server-to-server. No offline storage either: chat events reach the clients
-- that are connected, and the backend's REST inbox keeps the history.
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register" }
modules_disabled = { "s2s"; "s2s_auth_certs"; "offline" }

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- In-band registration from the backend replacement, which creates each account's chat login.
-- 127.0.0.1 is exempt from registration throttling; no minimum interval between registrations.
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }

VirtualHost "msg.sampleapp.example"
