/*
 * Sums per-speaker weight from events inside a window measured from an origin, then names the self
 * speaker once one speaker has both enough weight and a large enough share. ingest feeds the
 * tallies, progress reports the phase from elapsed time and from whether a winner already exists,
 * and finish returns a manual pick or stores the evaluated winner. The assign and clear methods
 * edit the exclusion and remote sets that evaluate and isRemote read. restart clears everything
 * and sets the origin, which stays 0 until it is called.
 */
package dev.elrovel.core

/** Accumulates talk-time per speaker and resolves the local speaker after a window. */
class SpeakerCalibration(
  val warmupMs: Int = 1_000,
  val deadlineMs: Int = 20_000,
  /** The earliest clean point at which evidence may finalize before the full deadline. */
  val earliestSettleMs: Int = 4_000,
  val minWeight: Int = 8,
  val dominanceRatio: Double = 0.7,
) {
  private val weights = mutableMapOf<String, Int>()
  var selfSpeaker: String? = null
    private set
  var manuallyAssigned = false
    private set
  private var originMs = 0L
  /**
   * A known remote speaker wins over the self comparison; the result is null for a null speaker,
   * or when no self speaker is set and the speaker is not known remote.
   */
  fun isRemote(speaker: String?): Boolean? {
    if (speaker == null) return null
    if (speaker in knownRemoteSpeakers) return true
    return selfSpeaker?.let { speaker != it }
  }
  private val excludedSpeakers = mutableSetOf<String>()
  private val knownRemoteSpeakers = mutableSetOf<String>()

  data class Outcome(
    val winner: String?,
    val failure: FailureReason?,
  )

  enum class FailureReason {
    NOT_ENOUGH_SPEECH,
    AMBIGUOUS,
  }

  enum class ProgressState {
    WARMUP,
    COLLECTING,
    SETTLING,
    READY,
  }

  fun ingest(speaker: String?, weight: Int, atMs: Long) {
    if (speaker.isNullOrEmpty() || weight <= 0) return
    val calibratedAt = atMs - originMs
    // The window is half-open: with the defaults, an event at origin+1000 counts and one at
    // origin+20000 is dropped.
    if (calibratedAt < warmupMs || calibratedAt >= deadlineMs) return
    weights[speaker] = (weights[speaker] ?: 0) + weight
  }

  fun finish(): Outcome {
    if (manuallyAssigned && selfSpeaker != null) return Outcome(selfSpeaker, null)
    return evaluate().also { if (it.winner != null) selfSpeaker = it.winner }
  }

  fun progress(atMs: Long, finalizationGraceMs: Int): ProgressState {
    val elapsed = atMs - originMs
    if (elapsed >= deadlineMs + finalizationGraceMs) return ProgressState.READY
    // This is checked before SETTLING, so a clear winner ends calibration early: at 5000 ms with a
    // winner the state is READY, while at 21000 ms with a 2000 ms grace and no winner it is
    // SETTLING.
    if (elapsed >= earliestSettleMs && hasEnoughEvidence()) return ProgressState.READY
    if (elapsed >= deadlineMs) return ProgressState.SETTLING
    if (elapsed < warmupMs) return ProgressState.WARMUP
    return ProgressState.COLLECTING
  }

  private fun hasEnoughEvidence(): Boolean = evaluate().winner != null

  private fun evaluate(): Outcome {
    val quantified = weights.filterKeys { it !in excludedSpeakers }
    if (quantified.isEmpty()) return Outcome(null, FailureReason.NOT_ENOUGH_SPEECH)
    val total = quantified.values.sum()
    // With A=9 and B=3 the share is 9/12=0.75, at least 0.7, so A wins; A=7 alone fails the
    // minWeight of 8.
    val (winner, weight) = quantified.maxByOrNull { it.value }!!
    if (weight < minWeight) return Outcome(null, FailureReason.NOT_ENOUGH_SPEECH)
    return if (weight.toDouble() / total < dominanceRatio) {
      Outcome(null, FailureReason.AMBIGUOUS)
    } else {
      Outcome(winner, null)
    }
  }

  fun reset() = restart(0)

  fun restart(atMs: Long) {
    weights.clear()
    selfSpeaker = null
    manuallyAssigned = false
    excludedSpeakers.clear()
    knownRemoteSpeakers.clear()
    originMs = atMs
  }

  fun assignSelf(speaker: String) {
    selfSpeaker = speaker
    manuallyAssigned = true
    knownRemoteSpeakers.remove(speaker)
    excludedSpeakers.remove(speaker)
  }

  fun assignRemote(speaker: String) {
    knownRemoteSpeakers += speaker
    excludedSpeakers += speaker
    if (selfSpeaker == speaker) {
      selfSpeaker = null
      manuallyAssigned = false
    }
  }

  fun clearSelfAssignment() {
    // Excluding the old self keeps the next evaluate from picking it again.
    selfSpeaker?.let { excludedSpeakers += it }
    selfSpeaker = null
    manuallyAssigned = false
  }
}
