package dev.elrovel.core

// synthesizes a stream clock from wall time, anchored at the last finalized segment
class TriggerClock {
  private var anchorStreamMs = 0L
  private var anchorWallMs = 0L
  private var seenFinalized = 0

  // re-anchor the clock when new finalized segments arrive, at the newest finalized segment start if known
  fun onTranscript(finalizedCount: Int, lastFinalizedStartMs: Long?, wallNowMs: Long) {
    // Repeated or smaller counts leave the anchor untouched; only a growing count re-anchors.
    if (finalizedCount <= seenFinalized) return
    seenFinalized = finalizedCount
    // Without a start, this keeps the running clock: anchor 1000 at wall 500, then wall 800, gives
    // 1300.
    anchorStreamMs = lastFinalizedStartMs ?: now(wallNowMs)
    anchorWallMs = wallNowMs
  }

  // a trigger's stream time: the given start when known, else the synthesized now
  fun streamTimeFor(startMs: Long?, wallNowMs: Long): Long = startMs ?: now(wallNowMs)

  // synthesized stream-time now, anchored at the last finalized segment
  fun now(wallNowMs: Long): Long = anchorStreamMs + (wallNowMs - anchorWallMs)

  fun reset(wallNowMs: Long) {
    anchorStreamMs = 0L; anchorWallMs = wallNowMs; seenFinalized = 0
  }
}
