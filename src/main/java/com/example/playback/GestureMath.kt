/*
 * Pure clamping and step arithmetic turn gesture deltas into seek targets, volume fractions and
 * whole volume steps. The caller keeps the pending residue returned by accumulateStepDelta and
 * passes it back on the next swipe event, so fractional movement carries over between calls.
 */
package com.example.playback

/**
 * Matemática pura dos gestos do player, isolada da UI: são funções
 * determinísticas sem estado, testáveis por unidade sem precisar de
 * dispositivo. A UI só converte pixel → fração e chama estas funções
 * para decidir alvos.
 *
 * Os avanços duplo-toque usam um passo FIXO de 10s independente da
 * duração total da faixa. Esta função aceita o delta já calculado pela
 * UI para deixar esse contrato explícito e testável
 * (`computeSeekTargetMs`).
 */
object GestureMath {

    /**
     * Deslocamento fixo do duplo-toque lateral. A UI escolhe o sinal
     * conforme o lado do toque.
     */
    const val DOUBLE_TAP_SEEK_DELTA_MS = 10_000L

    /**
     * Alvo absoluto de execução para um seek relativo, esteja a faixa
     * carregada ([durationMs] > 0) ou não. Trata o "duração ainda
     * desconhecida" de Media3 (TIME_UNSET/negativo) como ilimitado
     * no topo em vez de coagir a alvo 0.
     */
    fun computeSeekTargetMs(currentMs: Long, durationMs: Long, deltaMs: Long): Long {
        val target = currentMs + deltaMs
        // Example with a known duration: current 5_000 plus delta -10_000 gives -5_000, which
        // clamps to 0. Current 175_000 plus 10_000 with duration 180_000 clamps to 180_000.
        return if (durationMs > 0L) {
            target.coerceIn(0L, durationMs)
        } else {
            // With an unknown duration only the lower bound applies, so current 5_000 plus 10_000
            // stays 15_000.
            target.coerceAtLeast(0L)
        }
    }

    /**
     * Próxima fração contínua de volume [0f, 1f] depois de somar o
     * delta de uma swipe vertical à fração atual.
     */
    fun computeAdjustedVolumeFraction(currentFraction: Float, deltaFraction: Float): Float {
        return (currentFraction + deltaFraction).coerceIn(0f, 1f)
    }

    /**
     * Acumulador de swipe vertical: soma a fração delta ao resíduo
     * pendente, converte em passos discretos sobre [maxVolumeIndex] e
     * guarda a parte fracionária restante.
     *
     * Retorna o par (passos inteiros a aplicar, resíduo pendente).
     */
    fun accumulateStepDelta(
        pendingFraction: Float,
        deltaFraction: Float,
        maxVolumeIndex: Int
    ): Pair<Int, Float> {
        // A zero or negative index range yields no steps and also drops any pending residue.
        if (maxVolumeIndex <= 0) return 0 to 0f
        val total = pendingFraction + (deltaFraction * maxVolumeIndex)
        // toInt truncates toward zero, so a negative total keeps a negative residue: -2.7 gives -2
        // steps and -0.7 pending. Pending 0.3 plus a delta of 0.05 with index 15 gives 1.05, which
        // is 1 step with about 0.05 pending.
        val steps = total.toInt()
        return steps to (total - steps)
    }
}
