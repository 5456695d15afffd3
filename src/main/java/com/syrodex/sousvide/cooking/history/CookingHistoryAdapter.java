/*
 * Binds cooking history entries into rows. Each row shows the name, the time as hours and minutes,
 * and the temperature in Celsius and whole Fahrenheit. Taps on the row content go to the open
 * listener, and taps on the swipe remove view go to the delete listener. The list is held by
 * reference, not copied. setHistoryItems and removeHistoryItem send no change notification, so the
 * caller must call notifyDataSetChanged afterwards.
 */
package com.syrodex.sousvide.cooking.history;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.OnItemClickListener;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.TemperatureUtils;
import com.syrodex.sousvide.translation.TranslationManager;

import java.math.BigDecimal;
import java.util.List;

public class CookingHistoryAdapter extends RecyclerView.Adapter<CookingHistoryAdapter.ViewHolder> {

    private OnItemClickListener<CookingHistoryItem> onHistoryItemClickListener;
    private OnItemClickListener<CookingHistoryItem> onDeleteHistoryItemClickListener;
    /**
     * getItemCount calls size on this list, so a list must be set before the adapter is attached;
     * the fragment passes an empty one at first.
     */
    private List<CookingHistoryItem> historyItems = null;

    public CookingHistoryAdapter(List<CookingHistoryItem> historyItems, OnItemClickListener<CookingHistoryItem> onHistoryItemClickListener, OnItemClickListener<CookingHistoryItem> onDeleteHistoryItemClickListener) {
        this.historyItems = historyItems;
        this.onHistoryItemClickListener = onHistoryItemClickListener;
        this.onDeleteHistoryItemClickListener = onDeleteHistoryItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cooking_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The ViewHolder keeps no view references, so each bind looks up every view by id again.
        CookingHistoryItem item = historyItems.get(position);
        ((TextView) holder.itemView.findViewById(R.id.cookingHistoryTitle)).setText(item.getName());
        // The lambdas capture this bind's item; rebinding the holder for another position replaces
        // them.
        holder.itemView.findViewById(R.id.cookingHistoryContentLayout).setOnClickListener(v -> onHistoryItemClickListener.onItemClicked(item));
        TextView swipeRemoveView = holder.itemView.findViewById(R.id.swipeRemoveView);
        swipeRemoveView.setText(TranslationManager.INSTANCE.getTranslation().getRemoving());
        swipeRemoveView.setOnClickListener(v -> onDeleteHistoryItemClickListener.onItemClicked(item));
        ((TextView) holder.itemView.findViewById(R.id.cookingHistoryTimeView)).setText(getCookingTimeString(item.getCookingTime()));
        ((TextView) holder.itemView.findViewById(R.id.cookingHistoryTempView)).setText(getCookingTempString(item.getCookingTemp()));
    }

    public void setHistoryItems(List<CookingHistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public void removeHistoryItem(CookingHistoryItem item) {
        if (historyItems != null) {
            // List.remove uses equals, which compares only ids, so the first entry with the same
            // id is removed even if it is a different object.
            historyItems.remove(item);
        }
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    private String getCookingTimeString(int cookingTime) {
        // Integer division and remainder split the minutes: 135 shows "2" + hours label + " 15" +
        // minutes label.
        return cookingTime / 60 + TranslationManager.INSTANCE.getTranslation().getHrsShort() + " "
                + cookingTime % 60 + TranslationManager.INSTANCE.getTranslation().getMinsShort();
    }

    /**
     * Celsius is printed with float's own toString, so 56 shows as "56.0". intValue drops the
     * fraction without rounding, so 134.96 °F would show 134.
     */
    private String getCookingTempString(float cookingTemp) {
        // Fahrenheit is computed from the full Celsius value and shown in whole degrees. For
        // example, 56.7 shows 134 (134.06).
        return "" + cookingTemp + SousVideApplication.getAppContext().getString(R.string.celsius) + " "
                + TemperatureUtils.celsiusToFahrenheit(new BigDecimal(String.valueOf(cookingTemp))).intValue() + SousVideApplication.getAppContext().getString(R.string.fahrenheit);
    }

    /**
     * Adds nothing to the base holder; binding works through itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
