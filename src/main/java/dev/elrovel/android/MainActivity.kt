/*
 * Hosts the app in one Compose activity that walks the user through a chain of gates (UI language,
 * invite code, consent, mode selection) and then runs a live meeting. Root keeps preference-backed
 * state and asks GateChain.next on every recomposition which step to draw. Each step's callbacks
 * write to prefs or a store first and then flip Compose state, so the chain moves on.
 * MeetingScreen owns one MeetingSession: it starts it once the microphone is granted, copies its
 * transcript into `finals`, feeds those lines to speaker calibration and the card trigger driver,
 * and polls the driver every 250 ms to request prompt cards through requestCard. Worker-thread
 * results come back through a main-looper Handler.
 */
package dev.elrovel.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.GateChain
import dev.elrovel.core.GateStep
import dev.elrovel.core.InviteCodeValidator
import dev.elrovel.core.InviteDeepLink
import dev.elrovel.core.MeetingMaterials
import dev.elrovel.core.MeetingMode
import dev.elrovel.core.PromptCardParseException
import dev.elrovel.core.PromptCardParser
import dev.elrovel.core.PromptCardRequestBuilder
import dev.elrovel.core.PromptCardTriggerDriver
import dev.elrovel.core.PromptScenario
import dev.elrovel.core.RelayClient
import dev.elrovel.core.RelayException
import dev.elrovel.core.SessionLogEvent
import dev.elrovel.core.SessionLogStore
import dev.elrovel.core.SonioxLanguage
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.StartFailureKind
import dev.elrovel.core.StartFailureMessage
import dev.elrovel.core.SubtitleLine
import dev.elrovel.core.SubtitleRouting
import dev.elrovel.core.TriggerClock
import dev.elrovel.core.WireSegment
import dev.elrovel.core.toTranslatedLine
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The app's one Activity; an invite link that opens or reaches it fills the invite field. */
class MainActivity : ComponentActivity() {
    /**
     * Shared with Root: onCreate and onNewIntent overwrite it with the code parsed from the
     * intent's data, so a link delivered while the activity is already running updates the invite
     * field that is already on screen.
     */
    private val pendingInviteCode = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // dataString is null when the launch carried no URI; whatever codeFrom returns for that
        // becomes the initial value of the invite field.
        pendingInviteCode.value = InviteDeepLink.codeFrom(intent?.dataString)
        setContent { MoqiTheme { Root(pendingInviteCode) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Assigned for every new intent, so the result for the latest intent replaces any earlier
        // code, even when that result is null.
        pendingInviteCode.value = InviteDeepLink.codeFrom(intent.dataString)
    }
}

// 请求卡片时带上的最近定型句条数
private const val TRANSCRIPT_WINDOW_SEGMENTS = 40

/**
 * Each recomposition feeds whether a language is picked, the relay token, the two consent flags
 * and meetingStarted into GateChain.next, and draws only the step it returns.
 */
@Composable
fun Root(pendingInviteCode: MutableState<String?> = mutableStateOf(null)) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // Consent lives in consent.json under filesDir; it is read once below, and after that the
    // in-memory flag drives the gate.
    val gate = remember { ConsentGate(File(context.filesDir, "consent.json")) }

    // Null until the user picks a language; while it is null the chain stays on the LANGUAGE step.
    var langChoice by remember { mutableStateOf(prefs.uiLanguage) }
    val inviteStore = remember { InviteCodeStore(context) }
    // config may be null; the token fallback and the card effect in MeetingScreen both tolerate
    // that.
    val config = remember { AppConfig.load(context) }
    val servers = remember { AppConfig.servers(context) }
    // Reloaded from the store after a save rather than set from the typed code, so the state
    // matches what was actually written.
    var savedInvite by remember { mutableStateOf(inviteStore.load()) }
    var consentGiven by remember { mutableStateOf(gate.isConsentGiven()) }
    // Held only in composition and never persisted; a fresh Root starts with the consent question
    // again.
    var consentDeclined by remember { mutableStateOf(false) }
    var meetingMode by remember { mutableStateOf(prefs.mode) }
    // 未选过时为 null，按 UI 语言走 prefs 的兜底
    var peerLanguage by remember { mutableStateOf<String?>(null) }
    // Same null-means-fallback rule as peerLanguage, resolved through
    // prefs.meetingLanguage(language).
    var meetingLanguage by remember { mutableStateOf<String?>(null) }
    var scenario by remember { mutableStateOf(prefs.scenario) }
    // 会话期材料：只在内存，不落盘。
    var meetingProfile by remember { mutableStateOf("") }
    // False shows mode selection; onBack and onInviteExpired both reset it to leave the MEETING
    // step.
    var meetingStarted by remember { mutableStateOf(false) }
    // Kept as a MutableState object so MeetingScreen's expiry callback can write it and both the
    // invite gate and mode selection can read it.
    val inviteError = remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    // Mirrors the pref for the toggle; MeetingScreen reads prefs.sessionLogEnabled directly when
    // the meeting starts.
    var sessionLogEnabled by remember { mutableStateOf(prefs.sessionLogEnabled) }

    // With no choice yet, the device locale tag (for example "zh-CN") gives the suggested language
    // used for all screens.
    val language = langChoice ?: AppLanguage.suggested(Locale.getDefault().toLanguageTag())
    // 已保存的邀请码优先，否则用配置里的订阅口令
    val relayToken = savedInvite ?: config?.subscriptionToken

    // Argument order matters: language picked, token, consent given, consent declined, meeting
    // started.
    when (
        GateChain.next(
            langChoice != null,
            relayToken,
            consentGiven,
            consentDeclined,
            meetingStarted,
        )
    ) {
        // The pick is saved to prefs before the state changes, so the next launch skips this step.
        GateStep.LANGUAGE -> LanguageGate(AppLanguage.suggested(Locale.getDefault().toLanguageTag())) { picked ->
            prefs.uiLanguage = picked
            langChoice = picked
        }
        // A validator is built per attempt from the primary relay URL; a pending deep-link code
        // pre-fills the field.
        GateStep.INVITE_CODE -> InviteCodeGateScreen(
            language,
            inviteError.value,
            pendingInviteCode.value,
            { code -> InviteCodeValidator(servers.relayBaseUrl).validate(code) },
            { code ->
                // 写盘成功才放行
                if (inviteStore.save(code)) savedInvite = inviteStore.load()
            },
        )
        // grant records the current time, and the in-memory flag moves the chain on without
        // rereading the file.
        GateStep.CONSENT -> ConsentScreen(
            onAgree = {
                gate.grant(System.currentTimeMillis())
                consentGiven = true
            },
            onDecline = { consentDeclined = true },
        )
        // Shown after a decline; the button clears the flag, so the chain returns to the consent
        // screen.
        GateStep.DECLINED -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "未同意就不会采集任何音频。",
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = { consentDeclined = false }) {
                Text("重新查看")
            }
        }
        // One gate step holds two screens, switched by showSettings.
        GateStep.MODE_SELECTION ->
            if (showSettings) {
                // fontStep is read from the stored meeting layout once and then kept in step with
                // each update.
                val layoutStore = remember { MeetingLayoutStore(context) }
                var fontStep by remember { mutableStateOf(layoutStore.load().fontStep) }
                // Clearing the invite nulls savedInvite, so relayToken falls back to the config's
                // token and the gate chain is evaluated again.
                SettingsScreen(
                    language = language,
                    onLanguage = { picked ->
                        prefs.uiLanguage = picked
                        langChoice = picked
                    },
                    onDone = { showSettings = false },
                    fontSize = fontStep,
                    onFontSize = { step ->
                        layoutStore.update { it.copy(fontStep = step) }
                        fontStep = step
                    },
                    inviteCode = inviteStore.masked(),
                    onClearInvite = {
                        inviteStore.clear()
                        savedInvite = null
                        showSettings = false
                    },
                )
            } else {
                // Each setter persists first and updates state second; the language setters change
                // state only when prefs accepts the code.
                ModeSelection(
                    language,
                    inviteError.value,
                    meetingMode,
                    peerLanguage ?: prefs.peerLanguage(language),
                    meetingLanguage ?: prefs.meetingLanguage(language),
                    scenario,
                    meetingProfile,
                    { m ->
                        prefs.mode = m
                        // Saving before assigning keeps prefs and state in line if the write reads
                        // back differently.
                        meetingMode = m
                    },
                    { code -> if (prefs.setPeerLanguage(code)) peerLanguage = code },
                    { code -> if (prefs.setMeetingLanguage(code)) meetingLanguage = code },
                    { s ->
                        prefs.scenario = s
                        // Persisted the same way as the mode.
                        scenario = s
                    },
                    { meetingProfile = it },
                    { meetingStarted = true },
                    { showSettings = true },
                    sessionLogEnabled,
                    { enabled ->
                        prefs.sessionLogEnabled = enabled
                        // Updates both the pref and the toggle's state.
                        sessionLogEnabled = enabled
                    },
                )
            }
        // The meeting step picks its mode and counterpart language, then hands over to
        // MeetingScreen.
        GateStep.MEETING -> {
            // An unset mode defaults to an online meeting.
            val mode = meetingMode ?: MeetingMode.ONLINE_MEETING
            // Online meetings use the meeting language and other modes use the peer language;
            // either one is passed on as peerLanguage.
            val lang = if ((meetingMode ?: MeetingMode.ONLINE_MEETING) == MeetingMode.ONLINE_MEETING) {
                meetingLanguage ?: prefs.meetingLanguage(language)
            } else {
                peerLanguage ?: prefs.peerLanguage(language)
            }
            // An invalid invite at start clears the stored code and returns the user to the invite
            // gate, with the message shown there.
            MeetingScreen(
                onInviteExpired = { message ->
                    inviteStore.clear()
                    savedInvite = null
                    meetingStarted = false
                    inviteError.value = message
                },
                relayToken = relayToken ?: "",
                relayBaseUrl = servers.relayBaseUrl,
                backupRelayBaseUrl = servers.backupRelayBaseUrl,
                sttEndpoint = servers.sttEndpoint,
                sessionLogEnabled = prefs.sessionLogEnabled,
                language = language,
                mode = mode,
                peerLanguage = lang,
                scenario = scenario,
                materials = meetingProfile,
                onBack = { meetingStarted = false },
            )
        }
    }
}

/**
 * 会议运行中：组装会话、屏幕常亮、说话人校准、卡片触发、结束。
 */
@Composable
private fun MeetingScreen(
    onInviteExpired: (String) -> Unit,
    relayToken: String,
    relayBaseUrl: String,
    backupRelayBaseUrl: String?,
    sttEndpoint: String,
    sessionLogEnabled: Boolean,
    language: AppLanguage,
    mode: MeetingMode,
    peerLanguage: String,
    scenario: PromptScenario,
    materials: String,
    onBack: () -> Unit,
) {
    // MeetingScreen keeps several kinds of state: layout, logging, transcript, calibration and
    // card state.
    val context = LocalContext.current
    // Background callbacks from startAsync and requestCard post through this handler, so Compose
    // state is only written on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val layoutStore = remember { MeetingLayoutStore(context) }
    // Loaded once and reloaded after each layout update, so the screen shows what the store holds.
    var layout by remember { mutableStateOf(layoutStore.load()) }

    // Stays null unless logging was enabled when the session started; every log call goes through
    // ?. and is skipped when it is null.
    var logStore by remember { mutableStateOf<SessionLogStore?>(null) }
    // 已落盘过的段 / 译文，避免重复记录
    val loggedSegmentIds = remember { mutableSetOf<String>() }
    // Uses the same "seg-N" ids as the segment set, so a segment's text and its later translation
    // are each logged once.
    val loggedSegmentTranslations = remember { mutableSetOf<String>() }
    // Holds the last driver outcome written to the log, so repeated polls with the same answer
    // write nothing.
    var lastLoggedDecision by remember { mutableStateOf<PromptCardTriggerDriver.Outcome?>(null) }
    // Non-null switches the screen to the summary and also tells a late-arriving start callback to
    // stop the new session.
    var ended by remember { mutableStateOf<EndedSummary?>(null) }
    // Null until a start succeeds; it keys the poll and diagnostics effects, so clearing it ends
    // both loops.
    var session by remember { mutableStateOf<MeetingSession?>(null) }
    // When set, the banner takes the place of the diagnostics line.
    var banner by remember { mutableStateOf<String?>(null) }
    // The peer language picked before the start, until the session switches to another one.
    var currentPeerLanguage by remember { mutableStateOf(peerLanguage) }
    // A snapshot copied from session.finalized on every transcript change; its size keys the
    // feeding effects.
    var finals by remember { mutableStateOf(emptyList<SubtitleLine>()) }
    var draft by remember { mutableStateOf<SubtitleLine?>(null) }
    var diag by remember { mutableStateOf("") }
    // 麦克风授权后自增，重新触发启动
    var startAttempt by remember { mutableStateOf(0) }
    // A plain object, not Compose state, so changes to it are made visible through
    // calibrationTick.
    val calibration = remember { SpeakerCalibration() }
    // Bumped after every calibration change; it is the key that rebuilds the online screen.
    var calibrationTick by remember { mutableStateOf(0) }
    // Moves through Idle, Waiting, and then the result of requestCard.
    var cardState by remember { mutableStateOf<CardState>(CardState.Idle) }
    var lastTrigger by remember { mutableStateOf<String?>(null) }
    var calibrationFedCount by remember { mutableStateOf(0) }
    // Driver and clock persist across recompositions, so trigger timing spans the whole meeting.
    val cardDriver = remember { PromptCardTriggerDriver() }
    val cardClock = remember { TriggerClock() }
    // Atomic because it is reset on the request's worker thread; compareAndSet lets only one card
    // request run, and a FIRE that arrives meanwhile is ignored.
    val cardInFlight = remember { AtomicBoolean(false) }
    // 首卡后记住实际使用的卡片模型；null = 向服务端查询
    var cardModel by remember { mutableStateOf<String?>(null) }

    // Null when the context is not an Activity; the window flags are then skipped.
    val activity = LocalContext.current as? Activity
    DisposableEffect(activity) {
        // Keep-screen-on, the foreground service and the session last exactly as long as this
        // screen is composed. onDispose undoes all three.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MeetingForegroundService.start(context)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            MeetingForegroundService.stop(context)
            // stop runs on a daemon thread so that dispose does not block the main thread; it uses
            // the session held at dispose time.
            session?.let { thread(isDaemon = true) { it.stop() } }
        }
    }

    // Kept apart from calibrationFedCount because the calibration and card effects advance
    // independently.
    var cardFedCount by remember { mutableStateOf(0) }
    // Recomputed only when materials change; a null fence becomes an empty profile.
    val profileContext = remember(materials) { MeetingMaterials.fence(materials) ?: "" }
    // Toggled only from the face-to-face screen.
    var dualView by remember { mutableStateOf(true) }

    // 定型句喂给说话人校准；攒够后定出“自己”
    LaunchedEffect(finals.size) {
        // Only online meetings calibrate speakers.
        if (mode != MeetingMode.ONLINE_MEETING) return@LaunchedEffect
        for (i in calibrationFedCount until finals.size) {
            val line = finals[i]
            // A line with no start time counts as 0 ms.
            calibration.ingest(line.speaker, line.text.length, (line.startMs ?: 0).toLong())
        }
        calibrationFedCount = finals.size
        // Only tries to finish while no self speaker is known. The latest final's start time is
        // used as "now", so progress is measured in stream time, not wall time.
        if (calibration.selfSpeaker == null && finals.isNotEmpty()) {
            val now = (finals.last().startMs ?: 0).toLong()
            if (calibration.progress(now, 2000) == SpeakerCalibration.ProgressState.READY) {
                // Logs the failure name, or "identified", together with the winning speaker.
                val outcome = calibration.finish()
                calibrationTick += 1
                logStore?.append(
                    SessionLogEvent.Calibration(outcome.failure?.name ?: "identified", outcome.winner),
                    System.currentTimeMillis(),
                )
            }
        }
    }

    // 定型句喂给卡片触发器
    LaunchedEffect(finals.size) {
        if (mode != MeetingMode.ONLINE_MEETING) return@LaunchedEffect
        for (i in cardFedCount until finals.size) {
            val line = finals[i]
            cardDriver.ingestFinal(
                "$i@${line.startMs ?: 0}",
                line.text,
                calibration.isRemote(line.speaker),
                cardClock.streamTimeFor(line.startMs?.toLong(), System.currentTimeMillis()),
            )
        }
        cardFedCount = finals.size
        // Tells the clock how many finals exist and when the last one started, so later now()
        // calls map wall time onto stream time.
        cardClock.onTranscript(finals.size, finals.lastOrNull()?.startMs?.toLong(), System.currentTimeMillis())
    }

    // 固定心跳 poll 触发器，决定是否发卡
    LaunchedEffect(session, mode) {
        // Restarts when session or mode changes and is cancelled when session goes back to null.
        val activeSession = session ?: return@LaunchedEffect
        if (mode != MeetingMode.ONLINE_MEETING) return@LaunchedEffect
        // Without a config, no cards are requested for this session.
        val cfg = AppConfig.load(context) ?: return@LaunchedEffect

        while (true) {
            // A fixed 250 ms heartbeat; the driver decides on its own clock whether anything is
            // due.
            delay(250L)
            val decision = cardDriver.poll(cardClock.now(System.currentTimeMillis()))
            // 只在决策变化时记账
            if (decision != null && decision != lastLoggedDecision) {
                lastLoggedDecision = decision
                logStore?.append(
                    SessionLogEvent.TriggerDecision(
                        System.currentTimeMillis(),
                        decision.name,
                        "fed=$cardFedCount",
                    ),
                    System.currentTimeMillis(),
                )
            }
            // Each outcome except null replaces the badge text; only FIRE starts a request.
            when (decision) {
                null -> Unit
                PromptCardTriggerDriver.Outcome.WAITING -> lastTrigger = TriggerBadge.waiting(language)
                PromptCardTriggerDriver.Outcome.FILTERED_AS_NOISE -> lastTrigger = TriggerBadge.noise(language)
                PromptCardTriggerDriver.Outcome.RATE_LIMITED -> lastTrigger = TriggerBadge.rateLimited(language)
                PromptCardTriggerDriver.Outcome.FIRE -> {
                    lastTrigger = TriggerBadge.fired(language)
                    // Succeeds only when no request is running, and it claims the slot before any
                    // work starts.
                    if (cardInFlight.compareAndSet(false, true)) {
                        cardState = CardState.Waiting
                        logStore?.append(
                            SessionLogEvent.CardPhase(System.currentTimeMillis(), "waiting"),
                            System.currentTimeMillis(),
                        )
                        // Takes the last 40 finals straight from the session. A speaker counts as
                        // remote only when calibration answers true, so unknown speakers are sent
                        // as not remote.
                        val segments = PromptCardRequestBuilder.toWireSegments(
                            activeSession.finalized.takeLast(TRANSCRIPT_WINDOW_SEGMENTS),
                        ) { line -> calibration.isRemote(line.speaker) == true }
                        // Cards go out under the token the meeting runs on: a saved invite wins
                        // over the config's token, as for the session itself.
                        requestCard(
                            cfg.copy(subscriptionToken = relayToken),
                            cardModel,
                            segments,
                            scenario,
                            profileContext,
                            language.wire,
                            peerLanguage,
                        ) { result, model ->
                            cardInFlight.set(false)
                            // The in-flight flag is cleared on the worker thread before this post,
                            // so the next FIRE may start before this state is applied.
                            mainHandler.post {
                                cardState = result
                                // Failures return no model, so a model remembered from an earlier
                                // card stays in use.
                                if (model != null) cardModel = model
                                // Ready logs the card's points and key sentences, Failed logs text
                                // and code, and any other state is logged as a note.
                                when (result) {
                                    is CardState.Ready -> {
                                        val at = System.currentTimeMillis()
                                        logStore?.append(
                                            SessionLogEvent.Card(
                                                at,
                                                result.card.points,
                                                result.card.keySentences.map { it.text },
                                            ),
                                            System.currentTimeMillis(),
                                        )
                                    }
                                    is CardState.Failed -> logStore?.append(
                                        SessionLogEvent.Failure(
                                            System.currentTimeMillis(),
                                            "card: ${result.text} [${result.code}]",
                                        ),
                                        System.currentTimeMillis(),
                                    )
                                    else -> logStore?.append(
                                        SessionLogEvent.Note(
                                            System.currentTimeMillis(),
                                            "card resolved to an unexpected state: ${result::class.simpleName}",
                                        ),
                                        System.currentTimeMillis(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 诊断行：失败原因或帧数 / 发送量 / token 数
    LaunchedEffect(session) {
        // Reads session state every half second and exits once the session is cleared.
        while (session != null) {
            val current = session!!
            // A failure reason replaces the counters. Bytes are divided by 1024 as integers, so
            // 5000 bytes shows as 4KB.
            diag = current.failureReason?.let { "✗ $it" }
                ?: "帧${current.deviceFrames} 发${current.audioBytesSent / 1024}KB token${current.tokenCount}"
            delay(500L)
        }
    }

    // A denial leaves a banner; a grant bumps startAttempt, which reruns the start effect.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            banner = "没有麦克风权限就无法转写 —— 请在系统设置里允许。"
        } else {
            startAttempt += 1
        }
    }
    // The result is ignored; the request is made only on API 33 and above, where notifications
    // need runtime permission.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotify.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Runs on first composition and again on each startAttempt change, and does nothing while a
    // session exists.
    LaunchedEffect(startAttempt) {
        if (session != null) return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returns right away; startup resumes through askMic's grant callback.
            askMic.launch("android.permission.RECORD_AUDIO")
            return@LaunchedEffect
        }
        val connecting = if (language == AppLanguage.ZH) "连接中…" else "Connecting…"
        banner = connecting
        // Creates at most one log store per screen, and only if logging was on at start.
        if (sessionLogEnabled && logStore == null) {
            logStore = SessionLogStore.create(context.filesDir, System.currentTimeMillis())
        }
        logStore?.append(
            SessionLogEvent.SessionStarted(
                mode.wire,
                language.wire,
                peerLanguage,
                mode.translationRoute(language, peerLanguage).toString(),
                materials.length,
                BuildConfig.VERSION_NAME,
                mode == MeetingMode.ONLINE_MEETING,
            ),
            System.currentTimeMillis(),
        )
        // The translation route comes from the mode, the UI language and the counterpart language;
        // the backup URL enables endpoint switching.
        val newSession = MeetingSession(relayBaseUrl, relayToken, mode.translationRoute(language, peerLanguage), backupRelayBaseUrl, sttEndpoint)
        // An endpoint equal to the primary URL means the session fell back from the backup; any
        // other endpoint means it moved to the backup.
        newSession.onEndpointSwitched = { endpoint ->
            val backToPrimary = endpoint == relayBaseUrl
            banner = if (language == AppLanguage.ZH) {
                if (backToPrimary) "备用服务端也连不上，已切回主服务端" else "主服务端连不上，已切到备用服务端"
            } else if (backToPrimary) {
                "Backup unreachable too — switched back to the primary"
            } else {
                "Primary server unreachable — switched to the backup"
            }
        }
        // Updates currentPeerLanguage, which drives face-to-face subtitle routing.
        newSession.onPeerLanguageSwitched = { code ->
            val name = SonioxLanguage.nativeDisplayName(code)
            currentPeerLanguage = code
            banner = if (language == AppLanguage.ZH) "对方换成了$name，已切过去" else "Switched to $name"
        }
        // Copies the session's lists into state, then logs any segments and translations not yet
        // logged.
        newSession.onTranscriptChanged = {
            finals = newSession.finalized.toList()
            draft = newSession.draft
            logStore?.let { store ->
                val now = System.currentTimeMillis()
                // Walks every final on every change; the id sets make repeated walks write each
                // event only once.
                finals.forEachIndexed { index, line ->
                    val id = "seg-$index"
                    // Ids here are "seg-index", separate from the "index@startMs" ids given to the
                    // card driver.
                    if (loggedSegmentIds.add(id)) {
                        store.append(
                            SessionLogEvent.FinalSegment(id, now, (line.startMs ?: 0).toLong(), line.speaker, null, line.text),
                            now,
                        )
                    }
                    val translation = line.translation
                    // A blank translation is not logged and stays eligible for a later, non-blank
                    // one.
                    if (!translation.isNullOrBlank() && loggedSegmentTranslations.add(id)) {
                        store.append(SessionLogEvent.SegmentTranslated(id, now, translation), now)
                    }
                }
            }
        }
        // The callback is posted to the main thread before it touches any state.
        newSession.startAsync { error ->
            mainHandler.post {
                // On success the session is kept unless the meeting already ended or the activity
                // was destroyed.
                if (error == null) {
                    // Ended while it was connecting: the new session is stopped, not kept.
                    // So is one whose screen was closed meanwhile, with its activity.
                    if (ended != null || activity?.isDestroyed == true) thread(isDaemon = true) { newSession.stop() } else session = newSession
                    // Clears only the "connecting" banner; a banner set meanwhile, such as an
                    // endpoint switch, stays.
                    if (banner == connecting) banner = null
                } else {
                    // An invalid invite code also sends the user back to the invite gate, carrying
                    // the same message.
                    val kind = StartFailureMessage.classify(error)
                    banner = StartFailureMessage.of(error, language == AppLanguage.ZH)
                    if (kind == StartFailureKind.INVITE_CODE_INVALID) {
                        onInviteExpired(banner ?: "")
                    }
                    logStore?.append(
                        SessionLogEvent.Failure(
                            System.currentTimeMillis(),
                            "start-failed: ${error.javaClass.simpleName}",
                        ),
                        System.currentTimeMillis(),
                    )
                }
            }
        }
    }

    // Clearing session first stops the poll and diagnostics loops. The segment count comes from
    // the log ids when logging is on, otherwise from finals.
    val endMeeting: () -> Unit = {
        val ending = session
        session = null
        logStore?.append(
            SessionLogEvent.SessionEnded(System.currentTimeMillis(), loggedSegmentIds.size),
            System.currentTimeMillis(),
        )
        val segments = if (logStore != null) loggedSegmentIds.size else finals.size
        val logPath = logStore?.file?.absolutePath
        ended = EndedSummary(segments, logPath, !sessionLogEnabled, logStore?.writeFailures ?: 0)
        // 停止会话可能阻塞，放到后台线程
        if (ending != null) {
            // Stopping may block, so it runs off the main thread; a null session means there is
            // nothing to stop.
            thread(isDaemon = true) { ending.stop() }
        }
    }

    // The summary replaces the whole meeting UI, and the early return skips the live screens.
    val summary = ended
    if (summary != null) {
        MeetingEndedScreen(
            language,
            summary.segments,
            summary.logPath,
            summary.loggingDisabled,
            summary.writeFailures,
            {},
            {
                // Resetting ended before onBack means a later MeetingScreen starts without a
                // summary.
                ended = null
                onBack()
            },
        )
        return
    }

    // Face-to-face shows both sides translated and never calibrates or requests cards.
    if (mode == MeetingMode.FACE_TO_FACE) {
        // Pairs the current peer language, which may have switched mid-session, with the UI
        // language's wire code.
        val routing = SubtitleRouting.Pair(currentPeerLanguage, language.wire)
        // Lines get their list index as id.
        val translated = finals.mapIndexed { index, line -> line.toTranslatedLine(index.toString(), routing) }
        FaceToFaceScreen(
            language,
            currentPeerLanguage,
            translated,
            draft?.text,
            banner ?: diag,
            session != null,
            { dualView = !dualView },
            { endMeeting() },
            dualView,
            layout,
            { f ->
                layoutStore.update(f)
                // Reloaded after each update so the screen shows the stored result.
                layout = layoutStore.load()
            },
        )
        return
    }

    // A change to calibrationTick rebuilds this subtree, so views that read the plain calibration
    // object see its new state.
    key(calibrationTick) { OnlineMeetingScreen(
        language,
        finals,
        calibration,
        calibration.selfSpeaker != null,
        cardState,
        calibration.selfSpeaker,
        banner ?: diag,
        session != null,
        lastTrigger,
        { spk ->
            calibration.assignSelf(spk)
            // Manual self assignment also triggers the rebuild.
            calibrationTick += 1
        },
        {
            calibration.clearSelfAssignment()
            // Clearing the assignment triggers the rebuild too.
            calibrationTick += 1
        },
        {
            // Restarts calibration from the latest final's start time, or from 0 when there are no
            // finals.
            calibration.restart(finals.lastOrNull()?.startMs?.toLong() ?: 0L)
            calibrationTick += 1
        },
        { endMeeting() },
        layout,
        { f ->
            layoutStore.update(f)
            layout = layoutStore.load()
        },
    ) }
}

/**
 * Runs on a daemon thread and reports through onResult on that thread, so the caller must move to
 * the main thread itself, as MeetingScreen does with its handler.
 */
private fun requestCard(
    cfg: AppConfig,
    model: String?,
    segments: List<WireSegment>,
    scenario: PromptScenario,
    profileContext: String,
    pointsLanguage: String,
    keySentenceLanguage: String,
    onResult: (CardState, String?) -> Unit,
) {
    thread(isDaemon = true) {
        // A relay URL that does not parse fails with code "cfg-url" before any network call.
        val httpUrl = cfg.relayBaseUrl.toHttpUrlOrNull()
        if (httpUrl == null) {
            onResult(CardState.Failed("relay 地址不合法", "cfg-url"), null)
            return@thread
        }
        // The token comes from the copied config, which holds the meeting's relay token.
        val client = RelayClient(httpUrl, cfg.subscriptionToken)
        try {
            // 未指定模型时用服务端授权里选定的模型
            val chosenModel = model ?: client.getEntitlement().selectedModel
            // A fresh nonce is made for each request and passed into the user turn.
            val nonce = PromptCardRequestBuilder.newNonce()
            // The user turn carries the segments, "auto" and the nonce; points and key sentences
            // may use different languages.
            val body = PromptCardRequestBuilder.buildChatBody(
                chosenModel,
                PromptCardRequestBuilder.buildUserTurn(segments, "auto", nonce),
                pointsLanguage,
                keySentenceLanguage,
                scenario,
                profileContext,
            )
            // A response that does not parse throws PromptCardParseException, handled below.
            val card = PromptCardParser.parseChatCompletion(client.chatCompletions(body))
            onResult(CardState.Ready(card), chosenModel)
        } catch (e: RelayException) {
            // Status 401 with code "expired" gives "http-401/expired"; with no code it gives
            // "http-401".
            val statusCode = e.statusCode
            val suffix = e.code?.let { "/$it" } ?: ""
            onResult(CardState.Failed("发不出去", "http-$statusCode$suffix"), null)
        } catch (e: PromptCardParseException) {
            // Falls back to "parse" when the exception has no message.
            onResult(CardState.Failed("卡片形状不对", e.message ?: "parse"), null)
        } catch (e: Throwable) {
            // Any other throwable is reported by class name, for example
            // "net-SocketTimeoutException".
            onResult(CardState.Failed("发不出去", "net-${e.javaClass.simpleName}"), null)
        }
    }
}
