package com.gg.musicplayer.ui.search

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SearchViewModel::onQueryChange.
private class SearchQueryChange(
    viewModel: SearchViewModel,
) : (String) -> Unit,
    FunctionReferenceImpl(
        1,
        viewModel,
        SearchViewModel::class.java,
        "onQueryChange",
        "onQueryChange(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * The receiver is the viewModel given to the constructor, so each text change reaches it.
     */
    override fun invoke(p1: String) {
        (this.receiver as SearchViewModel).onQueryChange(p1)
    }
}
