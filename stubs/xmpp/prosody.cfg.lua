-- Stand-in for the XMPP server of the app's servers: a local prosody for runs and tests.
-- Plain-text c2s on 127.0.0.1 only, no TLS, SASL PLAIN allowed, accounts in files,
-- in-band registration from 127.0.0.1 (the replacement registers the seed's accounts).
-- Environment (read at start): STUB_XMPP_DIR = writable dir for data, pid and log
-- (stubs/xmpp/start-prosody sets it; never the repository), STUB_XMPP_PORT = c2s port (5222).

local dir = ENV_STUB_XMPP_DIR or "/tmp/stub-xmpp"

run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = dir .. "/certs"
log = { info = dir .. "/prosody.log"; error = dir .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_STUB_XMPP_PORT) or 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}
c2s_direct_tls_ports = {}

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; "offline"; "register" }
modules_disabled = { "s2s" }

authentication = "internal_plain"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- The replacement creates the seed's accounts in-band at its start, from this machine only.
allow_registration = true
allowlist_registration_only = true
registration_allowlist = { "127.0.0.1", "::1" }

VirtualHost "localhost"
