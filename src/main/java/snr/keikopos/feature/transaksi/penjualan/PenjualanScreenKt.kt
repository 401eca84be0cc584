package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar

@Composable
private fun penjualanTopBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPpobPanel: Boolean
) {
    CommonTopBarGradient {
        // The container is transparent so the gradient from CommonTopBarGradient shows through.
        TopAppBar(
            title = { penjualanTopBarTitle(state) },
            navigationIcon = {
                penjualanTopBarNavigation(state, viewModel)
            },
            actions = {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the wide layout gets the focus requesters; portrait actions work
                    // through callbacks.
                    if (isWideScreenLayout(isWideScreen)) {
                        PenjualanLandscapeActions(
                            state = state,
                            viewModel = viewModel,
                            discAkhirFocusRequester = discAkhirFocusRequester,
                            cashFocusRequester = cashFocusRequester,
                            noHpFocusRequester = noHpFocusRequester
                        )
                    } else {
                        // Keyed on nothing, so this lambda keeps the showPpobSheet instance from
                        // the first composition and PenjualanPortraitActions gets the same lambda
                        // on every recomposition.
                        val showPpobAction = remember { { setShowPpobSheet(showPpobSheet, true) } }
                        // Keyed on viewModel so the lambda is rebuilt if a different view model
                        // instance is passed.
                        val openPendingAction = remember(viewModel) { { openPendingList(viewModel) } }
                        val toggleHistoryAction = remember(viewModel) { { toggleHistory(viewModel) } }
                        PenjualanPortraitActions(
                            showPpobPanel = showPpobPanel,
                            showPpobSheet = showPpobAction,
                            openPendingList = openPendingAction,
                            toggleHistory = toggleHistoryAction,
                            showHistory = state.showHistory
                        )

                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

@Composable
private fun penjualanStickySummary(
    state: PenjualanState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>
) {
    // The sticky summary shows only in the narrow layout and hides while the history list is
    // shown.
    if (!isWideScreenLayout(isWideScreen) && !state.showHistory) {
        val showPaymentAction = remember { { setShowPaymentSheet(showPaymentSheet, true) } }

        StickySummary(
            state = state,
            showPaymentSheet = showPaymentAction
        )
    }
}

@Composable
private fun penjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState
) {
    SnackbarHost(
        snackbarHostState
    ) { data ->
        CustomToastSnackbar(data, state.toastLevel)
    }
}

private fun penjualanServiceChanged(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    newValue: TextFieldValue
) {
    // The field is updated first, then the raw typed text is passed on as the service name.
    setServiceTFV(serviceTFV, newValue)
    onServiceSelect(
        viewModel = viewModel,
        serviceName = newValue.text
    )
}
