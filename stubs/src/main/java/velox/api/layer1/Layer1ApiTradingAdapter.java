// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface Layer1ApiTradingAdapter {
    default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
    }

    default void onOrderExecuted(ExecutionInfo executionInfo) {
    }

    default void onStatus(StatusInfo statusInfo) {
    }

    default void onBalance(BalanceInfo balanceInfo) {
    }
}
