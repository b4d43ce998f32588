/*
 * Wraps a catalog item and its open callback into one no-argument function.
 */
package com.example.ui.screens

import com.example.data.panel.PanelCatalogItem

internal class OpenCatalogAction(private val onOpenCatalog: (PanelCatalogItem) -> Unit, private val catalog: PanelCatalogItem) : () -> Unit {
    override fun invoke() = onOpenCatalog(catalog)
}
