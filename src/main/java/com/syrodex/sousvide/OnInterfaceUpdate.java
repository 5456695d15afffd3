/*
 * Contract for supplying a list of WpsCalculatorCategoryValueItem, selecting one, removing the
 * last, or clearing all.
 */
package com.syrodex.sousvide;

import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;

import java.util.List;

public interface OnInterfaceUpdate {
    List<WpsCalculatorCategoryValueItem> onInterfaceUpdate();
    void selectItem(WpsCalculatorCategoryValueItem item);
    void removeLastItem();
    void clearItems();
}
