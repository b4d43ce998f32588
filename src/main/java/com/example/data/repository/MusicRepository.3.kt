/*
 * Wraps a panel source with state flows holding the last known plans, plans catalog and live
 * radios. Each refresh runs on the IO dispatcher, and any failure turns into the value already
 * held. Catalog refreshes store the raw response in preferences and pick the plan list from the
 * catalog's scenario. Plan refreshes reuse that path, and checkout goes straight to the source.
 */
package com.example.data.repository

import android.content.SharedPreferences
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelPlansCatalogResponse
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.PlansRoutingScenario
import com.example.data.panel.UpMusicPanelSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MusicRepository(
    private val panelSource: UpMusicPanelSource,
    private val prefs: SharedPreferences
) {
    /**
     * Starts empty; an empty PIX catalog leaves this untouched when it already holds plans, so an
     * earlier list survives.
     */
    private val _panelPlans = MutableStateFlow<List<PanelPlanItem>>(emptyList())

    private val _panelPlansCatalog = MutableStateFlow(PanelPlansCatalogResponse())

    private val _panelLiveRadios = MutableStateFlow<List<PanelLiveRadioItem>>(emptyList())

    // On failure the currently held list is returned.
    suspend fun refreshLiveRadios(): List<PanelLiveRadioItem> = withContext(Dispatchers.IO) {
        runCatching {
            val (raw, page) = panelSource.fetchLiveRadiosRaw()
            cacheDefaultLiveRadiosPage(raw, page)
            page.liveRadios
        }.getOrDefault(_panelLiveRadios.value)
    }

    /**
     * Persiste cache e atualiza listas do repositório; em caso de falha devolve o catálogo atual.
     */
    suspend fun refreshPlansCatalog(activationCode: String? = null, bearerToken: String? = null): PanelPlansCatalogResponse =
        withContext(Dispatchers.IO) {
            runCatching {
                // A throw here skips every update below, and the held catalog is returned instead.
                val (raw, catalog) = panelSource.fetchPlansCatalog(activationCode, bearerToken)
                prefs.edit().putString(KEY_CACHED_PLANS_JSON, raw).apply()
                _panelPlansCatalog.value = catalog
                // Branches are checked in order: non-empty plans always win, an empty non-PIX
                // catalog clears the list, and an empty PIX catalog asks the manifest only when no
                // plans are held.
                when {
                    catalog.plans.isNotEmpty() -> _panelPlans.value = catalog.plans
                    catalog.scenario != PlansRoutingScenario.MERCADO_PAGO_PIX -> _panelPlans.value = emptyList()
                    _panelPlans.value.isEmpty() -> {
                        // PIX scenario without plans: fall back to the plans from the bootstrap manifest.
                        val manifestOnly = runCatching { panelSource.fetchBootstrapOnly() }.getOrNull()
                        // A failed, null or empty manifest leaves both flows as set above, so the
                        // catalog comes back without plans.
                        if (!manifestOnly?.plans.isNullOrEmpty()) {
                            _panelPlans.value = manifestOnly!!.plans
                            _panelPlansCatalog.value = catalog.copy(plans = manifestOnly.plans)
                        }
                    }
                }
                // Read back from the flow so callers get the manifest-patched copy.
                _panelPlansCatalog.value
            }.getOrDefault(_panelPlansCatalog.value)
        }

    suspend fun refreshPlans(activationCode: String? = null, bearerToken: String? = null): List<PanelPlanItem> =
        withContext(Dispatchers.IO) {
            // Failures already come back as the held catalog's plans.
            refreshPlansCatalog(activationCode, bearerToken).plans
        }

    suspend fun createPlanCheckout(
        planId: String,
        paymentMethod: PlanPaymentMethod,
        activationCode: String?,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> =
        withContext(Dispatchers.IO) {
            // Nothing is cached here; errors come back through the returned Result or as a thrown
            // exception.
            panelSource.createPlanCheckout(planId, paymentMethod, activationCode, bearerToken)
        }

    companion object {
        private const val KEY_CACHED_PLANS_JSON = "cached_plans_json_v2"
    }
}
