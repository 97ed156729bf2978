#!/usr/bin/python3
"""Local stand-ins for the two servers the app talks to; run with Debian's /usr/bin/python3.

Stands in for (1) the relay: HTTP with a Bearer token, errors as {"error":{"code","message"}}
(GET /v1/entitlement, POST /v1/stt/ephemeral, POST /v1/chat/completions, GET /healthz), and
(2) the streaming speech-to-text service: a websocket on any path, first text frame the JSON
config, then s16le 16 kHz mono binary frames, an empty frame ends the audio; replies
{"tokens":[...]} as core/SonioxMessage.kt reads them. Wire shapes are taken from the callers.

Plain stand-in rules (each computed from the input, nothing is a model):
- Tokens: a token is accepted if it is in --tokens (or, with no --tokens, if it is non-empty);
  a token in --refused-tokens, or any other token, gets 401. State lives in memory; the
  period is the process lifetime (periodStartMs = process start).
- Entitlement: fields come from the options; quota.tokens.used is that token's chat token
  count, remaining = max(0, limit - used); sttKeyIssuancesThisPeriod counts its minted keys;
  inviteCodeExpiresAt is that token's --invite-expiry value, else null.
- Ephemeral key: random, valid for --key-ttl seconds, accepted by the STT side until then.
  Once a token has minted --stt-quota keys, further mints get 429 code "stt_quota_exhausted".
- Chat: tokens counted = ceil(chars / 4) of all message contents plus the reply content.
  When the token quota is used up: 429 "token_quota_exhausted". With --chat-models, any other
  model gets 404 "model_not_found". A reply longer (in counted tokens) than the request's
  max_tokens / max_completion_tokens is cut and gets finish_reason "length".
  The request kind is told from its own text: a <TRANSCRIPT_DATA> fence = prompt card;
  a <summary-NONCE> fence = summary translation; a <transcript-NONCE> fence = summary if the
  system prompt names "summary_markdown", else title. Texts are taken from the fenced data and
  written "[lang] text" (the requested language as a tag; nothing is translated).
  Language: prompt card from "Target language for points/key sentences: X"; summary/title
  from the first "(`code`)" in the system prompt, else "en"; translation likewise, else "zh"
  if the system prompt contains Han characters, else "en".
- --fail ROUTE=STATUS:CODE (ROUTE entitlement|ephemeral|chat) answers that route with that
  error, for error branches no real condition reaches (e.g. 403, 5xx).
- STT key: unknown or expired api_key -> {"error_code":401,"error_message":...} and close 1008.
- Recognition: pocketsphinx en-us; its voice-activity state delimits utterances. While one
  runs, the partial hypothesis goes out as non-final tokens; at its end the final tokens,
  then translation tokens, then "<end>" (omitted if enable_endpoint_detection is false).
  start_ms/end_ms = decoder frame x 10 ms on the connection's audio clock.
- speaker: median pitch (autocorrelation) of the utterance's voiced 30 ms windows;
  below --pitch-split Hz (default 160) -> "1", else "2" (no voiced window -> "1").
- language: always "en" (the recognizer's language); original tokens carry
  translation_status "original" when translation is configured.
- Translation: one_way -> target_language; two_way -> language_b if language_a is "en",
  else language_a (as core/TranslatedLine.kt routes a source that is neither side).
  Tokens: final only, translation_status "translation", language = target,
  source_language "en", text "[target] " + the recognized words.
- An empty binary (or text) frame: remaining finals, then close 1000.
"""
import warnings
warnings.filterwarnings("ignore", category=DeprecationWarning)   # audioop (stdlib, 3.11)
import argparse, asyncio, audioop, hashlib, json, math, re, secrets, statistics, sys, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import pocketsphinx
import websockets

MODEL_DIR = "/usr/share/pocketsphinx/model/en-us"
START_MS = int(time.time() * 1000)
LOCK = threading.Lock()
KEYS = {}         # api_key -> expiry epoch seconds
MINTS = {}        # bearer token -> keys minted
USED = {}         # bearer token -> chat tokens counted
OPT = None


def iso(epoch_s):
    return datetime.fromtimestamp(epoch_s, timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def count_tokens(text):
    return math.ceil(len(text) / 4)


# ---------------------------------------------------------------- relay (HTTP)

def entitlement(token):
    with LOCK:
        used, mints = USED.get(token, 0), MINTS.get(token, 0)
    return {
        "subscriptionId": "sub_" + hashlib.sha256(token.encode()).hexdigest()[:12],
        "plan": OPT.plan, "selectedModel": OPT.model, "chatUpstream": OPT.chat_upstream,
        "workspaceEnabled": OPT.workspace,
        "quota": {"periodStartMs": START_MS,
                  "tokens": {"limit": OPT.token_limit, "used": used,
                             "remaining": max(0, OPT.token_limit - used)},
                  "sttSecondsLimit": OPT.stt_seconds_limit, "sttKeyIssuancesThisPeriod": mints},
        "promptCardModel": OPT.prompt_card_model, "chatDialect": OPT.chat_dialect,
        "tokenLimitKey": OPT.token_limit_key,
        "inviteCodeExpiresAt": OPT.invite_expiry.get(token),
        "orgPolicy": OPT.org_policy,
    }


def fenced(text, pattern):
    m = re.search(pattern, text, re.S)
    return m.group(1).strip() if m else None


def tag(lang, text):
    return "[%s] %s" % (lang, text)


def prompt_card(system, user, data):
    pl = (re.search(r"Target language for points: (\S+)", system) or [0, "zh"])[1]
    kl = (re.search(r"Target language for key sentences: (\S+)", system) or [0, "en"])[1]
    scenario = next((s for s in ("interview", "sales", "support") if s in system.lower()), "interview")
    try:
        segs = [s for s in json.loads(data) if str(s.get("text", "")).strip()]
    except ValueError:
        segs = []
    run = []
    for s in reversed(segs):                      # trailing run of remote segments
        if s.get("track") != "remote":
            break
        run.insert(0, s["text"])
    question = fenced(user, r"<CURRENT_QUESTION nonce=\w+>\n(.*?)\n</CURRENT_QUESTION") or \
        (segs[-1]["text"] if segs else "(nothing said yet)")
    points = [tag(pl, "%s: %s" % (scenario, question))] + [tag(pl, s["text"]) for s in segs[:len(segs) - len(run)][-2:]]
    sentences = [x for x in re.split(r"(?<=[.?!。？！])\s+", question) if x.strip()][:2] or [question]
    return {"schema_version": "1", "points": points,
            "key_sentences": [{"lang": kl, "text": tag(kl, x), "gloss": tag(pl, x)} for x in sentences],
            "continues_previous_question": len(run) > 1}


def chat_content(body):
    msgs = body.get("messages") or []
    text = lambda role: "\n".join(str(m.get("content", "")) for m in msgs if m.get("role") == role)
    system, user = text("system"), text("user")
    code = (re.search(r"\(`([A-Za-z-]+)`\)", system) or [0, None])[1]
    data = fenced(user, r"<TRANSCRIPT_DATA nonce=\w+>\n(.*?)\n</TRANSCRIPT_DATA")
    if data is not None:
        return prompt_card(system, user, data)
    notes = fenced(user, r"<summary-[\w-]+>\n(.*?)\n</summary-")
    if notes is not None:
        lang = code or ("zh" if re.search(r"[\u4e00-\u9fff]", system) else "en")
        return {"translation": re.sub(r"(?m)^([ \t]*(?:#+|[-*+]|\d+\.)?[ \t]*)(?=\S)",
                                      lambda m: m.group(1) + "[%s] " % lang, notes)}
    lang = code or "en"
    transcript = fenced(user, r"<transcript-[\w-]+>\n(.*?)\n</transcript-") or ""
    said = [re.sub(r"^\[[\d:]+\]\s*", "", l).strip() for l in transcript.splitlines()
            if l.strip() and not l.startswith("    →")]
    first = re.split(r"[:：]", said[0], 1)[-1].strip() if said else "meeting"
    title = tag(lang, " ".join(first.split()[:6]))
    if "summary_markdown" in system:
        return {"title": title, "summary_markdown": "## %s\n\n" % tag(lang, "Summary") +
                "\n".join("- " + tag(lang, l) for l in said[:20])}
    if transcript:
        return {"title": title}
    return {"reply": tag(lang, user.strip()[:200])}


class Relay(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, status, obj):
        raw = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def fail(self, status, code, message):
        self.send(status, {"error": {"code": code, "message": message}})

    def authed(self, route):
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        if token in OPT.refused_tokens:
            return self.fail(401, "invite_code_revoked", "this token is refused")
        if not token or (OPT.tokens and token not in OPT.tokens):
            return self.fail(401, "invalid_token", "unknown token")
        if route in OPT.fail:
            status, code = OPT.fail[route]
            return self.fail(status, code, "configured failure for " + route)
        return token

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path == "/healthz":
            return self.send(200, {"ok": True})
        if path == "/v1/entitlement":
            token = self.authed("entitlement")
            return token and self.send(200, entitlement(token))
        self.fail(404, "not_found", path)

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        route = {"/v1/stt/ephemeral": "ephemeral", "/v1/chat/completions": "chat"}.get(path)
        if route is None:
            return self.fail(404, "not_found", path)
        token = self.authed(route)
        if not token:
            return
        try:
            body = json.loads(self.body or b"{}")
            assert isinstance(body, dict)
        except (ValueError, AssertionError):
            return self.fail(400, "bad_request", "body is not a JSON object")
        if route == "ephemeral":
            if body.get("track") not in ("local", "remote"):
                return self.fail(400, "invalid_track", "track must be local or remote")
            with LOCK:
                if MINTS.get(token, 0) >= OPT.stt_quota:
                    return self.fail(429, "stt_quota_exhausted", "STT key quota used up")
                MINTS[token] = MINTS.get(token, 0) + 1
                key, exp = "stk_" + secrets.token_urlsafe(24), time.time() + OPT.key_ttl
                KEYS[key] = exp
            return self.send(200, {"api_key": key, "expires_at": iso(exp), "track": body["track"]})
        model = str(body.get("model", ""))
        if OPT.chat_models and model not in OPT.chat_models:
            return self.fail(404, "model_not_found", "model %r is not served" % model)
        with LOCK:
            if USED.get(token, 0) >= OPT.token_limit:
                return self.fail(429, "token_quota_exhausted", "token quota used up")
        content = json.dumps(chat_content(body), ensure_ascii=False)
        prompt = count_tokens("".join(str(m.get("content", "")) for m in body.get("messages") or []))
        limit = body.get("max_completion_tokens") or body.get("max_tokens")
        finish = "stop"
        if isinstance(limit, int) and count_tokens(content) > limit:
            content, finish = content[: limit * 4], "length"
        completion = count_tokens(content)
        with LOCK:
            USED[token] = USED.get(token, 0) + prompt + completion
        self.send(200, {"id": "chatcmpl-" + secrets.token_hex(8), "object": "chat.completion",
                        "created": int(time.time()), "model": model,
                        "choices": [{"index": 0, "finish_reason": finish,
                                     "message": {"role": "assistant", "content": content}}],
                        "usage": {"prompt_tokens": prompt, "completion_tokens": completion,
                                  "total_tokens": prompt + completion}})


# ---------------------------------------------------------------- STT (websocket)

def new_decoder():
    c = pocketsphinx.Decoder.default_config()
    c.set_string("-hmm", MODEL_DIR + "/en-us")
    c.set_string("-lm", MODEL_DIR + "/en-us.lm.bin")
    c.set_string("-dict", MODEL_DIR + "/cmudict-en-us.dict")
    c.set_string("-logfn", "/dev/null")
    return pocketsphinx.Decoder(c)


def window_pitch(b, n=480, lo=40, hi=267):
    """Pitch (Hz) of a 30 ms window at 16 kHz by normalized autocorrelation, None if unvoiced."""
    x0, r0 = b[: n * 2], audioop.rms(b[: n * 2], 2)
    if r0 < 300:
        return None
    cs = []
    for lag in range(lo, hi + 1):
        xl = b[lag * 2:(lag + n) * 2]
        rl = audioop.rms(xl, 2)
        cs.append(audioop.findfactor(x0, xl) * rl / r0 if rl else 0.0)
    top = max(cs)
    if top < 0.5:
        return None
    for i, c in enumerate(cs):   # first local peak near the top: avoids sub-octave picks
        if c >= 0.9 * top and (i == 0 or c >= cs[i - 1]) and (i + 1 == len(cs) or c >= cs[i + 1]):
            return 16000 / (i + lo)


class Session:
    def __init__(self, ws, config):
        self.ws, self.dec = ws, new_decoder()
        self.logmath = self.dec.get_logmath()
        self.endpoint = config.get("enable_endpoint_detection", True) is not False
        tr = config.get("translation") or {}
        if tr.get("type") == "one_way":
            self.target = tr.get("target_language")
        elif tr.get("type") == "two_way":
            self.target = tr.get("language_b") if tr.get("language_a") == "en" else tr.get("language_a")
        else:
            self.target = None
        self.samples, self.final_ms, self.partial = 0, 0, None
        self.buf, self.pos, self.pitches = b"", 0, []
        self.in_speech = False
        self.dec.start_utt()

    def speaker(self):
        while self.pos + 1494 <= len(self.buf):
            p = window_pitch(self.buf[self.pos:self.pos + 1494])
            if p:
                self.pitches.append(p)
            self.pos += 1600
        if not self.pitches:
            return "1"
        return "1" if statistics.median(self.pitches) < OPT.pitch_split else "2"

    def tokens(self, final):
        words = [s for s in self.dec.seg() if not s.word.startswith(("<", "[")) and s.word != "</s>"]
        spk, out = self.speaker(), []
        for s in words:
            t = {"text": ("" if not out else " ") + re.sub(r"\(\d+\)$", "", s.word),
                 "start_ms": s.start_frame * 10, "end_ms": (s.end_frame + 1) * 10,
                 "confidence": round(min(1.0, self.logmath.exp(s.prob)) if final else 0.5, 3),
                 "is_final": final, "language": "en", "speaker": spk}
            if self.target:
                t["translation_status"] = "original"
            out.append(t)
        return out

    async def emit(self, tokens):
        await self.ws.send(json.dumps({"tokens": tokens, "final_audio_proc_ms": self.final_ms,
                                       "total_audio_proc_ms": self.samples // 16}))

    async def finish_utt(self):
        self.dec.end_utt()
        toks = self.tokens(True) if self.dec.hyp() else []
        if toks:
            self.final_ms = toks[-1]["end_ms"]
            if self.target:
                words = "".join(t["text"] for t in toks)
                toks += [{"text": ("[%s] " % self.target if i == 0 else " ") + w, "is_final": True,
                          "start_ms": toks[0]["start_ms"], "end_ms": toks[-1]["end_ms"],
                          "language": self.target, "speaker": toks[0]["speaker"],
                          "translation_status": "translation", "source_language": "en"}
                         for i, w in enumerate(words.split())]
            if self.endpoint:
                toks.append({"text": "<end>", "is_final": True})
            await self.emit(toks)
        self.buf, self.pos, self.pitches, self.partial = b"", 0, [], None
        self.dec.start_utt()

    async def audio(self, chunk):
        self.samples += len(chunk) // 2
        self.buf += chunk
        self.dec.process_raw(chunk, False, False)
        speech = self.dec.get_in_speech()
        if self.in_speech and not speech:
            await self.finish_utt()
        elif speech and self.dec.hyp() and self.dec.hyp().hypstr != self.partial:
            self.partial = self.dec.hyp().hypstr
            await self.emit(self.tokens(False))
        if not speech and not self.in_speech:   # between utterances keep only the last 0.5 s
            self.buf, self.pos, self.pitches = self.buf[-16000:], 0, []
        self.in_speech = speech


async def stt(ws):
    try:
        await stt_session(ws)
    except websockets.ConnectionClosed:
        pass


async def stt_session(ws):
    try:
        raw = await asyncio.wait_for(ws.recv(), 10)
        config = json.loads(raw)
        assert isinstance(config, dict)
    except (asyncio.TimeoutError, ValueError, AssertionError, TypeError):
        await ws.send(json.dumps({"error_code": 400, "error_message": "first frame must be the JSON config"}))
        return await ws.close(1008, "bad config")
    key = config.get("api_key")
    with LOCK:
        exp = KEYS.get(key)
    if exp is None or exp <= time.time():
        await ws.send(json.dumps({"error_code": 401, "error_message":
                                  "api_key expired" if exp else "unknown api_key"}))
        return await ws.close(1008, "unauthorized")
    session = await asyncio.get_running_loop().run_in_executor(None, Session, ws, config)
    async for frame in ws:
        if len(frame) == 0:
            await session.finish_utt()
            return await ws.close(1000, "done")
        if isinstance(frame, bytes):
            await session.audio(frame)


# ---------------------------------------------------------------- main

async def main():
    relay = ThreadingHTTPServer((OPT.host, OPT.relay_port), Relay)
    relay.daemon_threads = True
    threading.Thread(target=relay.serve_forever, daemon=True).start()
    async with websockets.serve(stt, OPT.host, OPT.stt_port, max_size=2**22) as server:
        port = server.sockets[0].getsockname()[1]
        print("relay http://%s:%d stt ws://%s:%d" % (OPT.host, relay.server_address[1], OPT.host, port), flush=True)
        await asyncio.Future()


def parse_args(argv):
    csv = lambda s: [x for x in s.split(",") if x]
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--relay-port", type=int, default=0)
    p.add_argument("--stt-port", type=int, default=0)
    p.add_argument("--tokens", type=csv, default=[], help="accepted tokens (default: any non-refused)")
    p.add_argument("--refused-tokens", type=csv, default=[])
    p.add_argument("--invite-expiry", action="append", default=[], metavar="TOKEN=ISO8601")
    p.add_argument("--stt-quota", type=int, default=1000, help="ephemeral keys per token")
    p.add_argument("--key-ttl", type=float, default=300, help="seconds")
    p.add_argument("--token-limit", type=int, default=1_000_000)
    p.add_argument("--stt-seconds-limit", type=int, default=36_000)
    p.add_argument("--plan", default="standard")
    p.add_argument("--model", default="standin-chat", help="selectedModel")
    p.add_argument("--prompt-card-model", default="standin-chat")
    p.add_argument("--chat-upstream", default="deepseek")
    p.add_argument("--chat-dialect", default="openai")
    p.add_argument("--token-limit-key", default="max_tokens")
    p.add_argument("--chat-models", type=csv, default=[], help="served models (default: any)")
    p.add_argument("--workspace", action="store_true", help="workspaceEnabled")
    p.add_argument("--org-policy", type=json.loads, default={
        "allowedCallTypes": ["interview", "sales", "support"], "summaryExport": True,
        "followUpEmail": True, "followUpTemplates": True, "archiveRetentionDays": None,
        "screenSharePrivacy": True}, help="orgPolicy JSON")
    p.add_argument("--fail", action="append", default=[], metavar="ROUTE=STATUS:CODE")
    p.add_argument("--pitch-split", type=float, default=160.0, help="Hz")
    o = p.parse_args(argv)
    o.invite_expiry = dict(x.split("=", 1) for x in o.invite_expiry)
    o.fail = {r: (int(v.split(":", 1)[0]), v.split(":", 1)[1] if ":" in v else "forced_failure")
              for r, v in (x.split("=", 1) for x in o.fail)}
    return o


if __name__ == "__main__":
    OPT = parse_args(sys.argv[1:])
    try:
        asyncio.run(main())
    except KeyboardInterrupt:
        pass
