// Stand-in for the maker's promotion SDK callback: told when the list of promoted apps is ready.
package promotion;

import java.util.ArrayList;

public interface PromotionCallback {
    boolean onPromotionListReady(ArrayList promotionList);
}
