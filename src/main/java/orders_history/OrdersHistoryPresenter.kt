package orders_history

import android.graphics.Bitmap
import order.OrderManager
import crews.CrewInfo
import io.reactivex.Single
import app.rx.schedulers.DebugLogger
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import app.timezone.DriverTrack
import u8.v_2

class OrdersHistoryPresenter {
    /**
     * Maps an order identifier to its async status check through the shared OrderManager.
     */
    internal object ProviderSearchFunction :
        Function1<String, v_2<out Boolean?>> {
        override operator fun invoke(it: String): v_2<out Boolean?> {
            return OrderManager.getInstance().checkOrderStatusAsync(it)
        }
    }

    /**
     * The incoming status flag is ignored; a crew photo load always follows.
     */
    internal object BitmapLoadFunction :
        Function1<Boolean, v_2<out Bitmap?>> {
        override operator fun invoke(it: Boolean): v_2<out Bitmap?> {
            return OrderManager.getInstance().loadCrewPhoto()
        }
    }

    /**
     * Forwards a loaded bitmap, possibly null, to the presenter's success callback.
     */
    private class AgreementLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Bitmap?, Unit> {
        private fun handleAgreementLoaded(agreementBitmap: Bitmap?) {
            presenter.onAgreementLoadSuccess(agreementBitmap)
        }

        override operator fun invoke(agreementBitmap: Bitmap?) {
            handleAgreementLoaded(agreementBitmap)
        }
    }

    /**
     * Forwards any load error to the presenter instead of letting it propagate.
     */
    private class AgreementLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleAgreementLoadFailure(throwable: Throwable) {
            presenter.onAgreementLoadFailure(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleAgreementLoadFailure(throwable)
        }
    }

    /**
     * Shows the captured items when the close listener runs, not when constructed.
     */
    class OrdersLoadedCallback internal constructor(
        private val presenter: OrdersHistoryPresenter,
        private val items: List<String>
    ) : OrdersHistoryActivity.CloseListener {
        override fun execute() {
            presenter.view.showItems(items)
        }
    }

    /**
     * Passes a possibly null list straight through; the presenter must handle null.
     */
    private class OrdersHistoryLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<List<OrdersHistoryItem>?, Unit> {
        override operator fun invoke(ordersHistoryItems: List<OrdersHistoryItem>?) {
            presenter.onOrdersHistoryLoadSuccess(ordersHistoryItems)
        }
    }

    private class OrdersHistoryLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleOrdersHistoryLoadFailure(throwable: Throwable) {
            presenter.onOrdersHistoryLoadFailure(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleOrdersHistoryLoadFailure(throwable)
        }
    }

    /**
     * Chains a crew cache lookup after the order state arrives; a null state is passed on as is.
     */
    private class OrderHistoryItemLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<OrderForStateResponse?, Single<OrderForStateResponse>> {
        override operator fun invoke(state: OrderForStateResponse?): Single<OrderForStateResponse> {
            return presenter.getCrewFromCache(state)
        }
    }

    /**
     * The !! throws NullPointerException if the incoming text is null.
     */
    private class DriverTextMapper internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<String?, String> {
        override operator fun invoke(incomingText: String?): String {
            return presenter.mapIncomingText(incomingText!!)
        }
    }

    /**
     * Same mapping as DriverTextMapper, also throwing on null text.
     */
    private class TextMapperCallback(private val presenter: OrdersHistoryPresenter) :
        Function1<String?, String> {
        override operator fun invoke(incomingText: String?): String {
            return presenter.mapIncomingText(incomingText!!)
        }
    }

    /**
     * Forwards possibly null crew info to the presenter's success callback.
     */
    private class HistoryDetailLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<CrewInfo?, Unit> {
        private fun handleHistoryDetailLoaded(crewInfo: CrewInfo?) {
            presenter.onHistoryDetailLoadSuccess(crewInfo)
        }

        override operator fun invoke(crewInfo: CrewInfo?) {
            handleHistoryDetailLoaded(crewInfo)
        }
    }

    private class HistoryDetailLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleHistoryDetailFailure(throwable: Throwable) {
            presenter.onHistoryDetailLoadFailure(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleHistoryDetailFailure(throwable)
        }
    }

        /**
         * Routes client-driver connect errors to the presenter.
         */
        private class ConnectFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
            Function1<Throwable, Unit> {
            private fun handleConnectFailure(throwable: Throwable) {
                presenter.onConnectClientAndDriverFailure(throwable)
            }

            override operator fun invoke(throwable: Throwable) {
                handleConnectFailure(throwable)
            }
        }

        /**
         * Shows the captured items when the close listener runs.
         */
        class OrdersHistoryLoadedCallback internal constructor(
            private val presenter: OrdersHistoryPresenter,
            private val items: List<String>
        ) : OrdersHistoryActivity.CloseListener {
            override fun execute() {
                presenter.view.showItems(items)
            }
        }

    /**
     * Lets a track stream be consumed without acting on each value.
     */
    internal object IgnoreDriverTrackFunction :
        Function1<DriverTrack?, Unit> {
        override operator fun invoke(track: DriverTrack?) {
            // the received track is deliberately ignored
        }
    }

    /**
     * Logs the error as handled, so the stream's failure is recorded without crashing.
     */
    private class LogHandledExceptionFunction internal constructor(private val logger: DebugLogger) :
        Function1<Throwable?, Unit> {
        private fun logHandledException(throwable: Throwable?) {
            logger.logHandledException(throwable)
        }

        override operator fun invoke(throwable: Throwable?) {
            logHandledException(throwable)
        }
    }
}
