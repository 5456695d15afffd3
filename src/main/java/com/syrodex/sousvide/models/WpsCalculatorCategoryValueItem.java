/*
 * Holds one calculator category value record: ids, parent and category links, explanation and
 * instruction text, up to three recipe titles, descriptions and links, temperature and time text,
 * and left and right titles. Parse copies these from JSON keys named by the private constants, the
 * annotations map the record to a table keyed by _id, and writeToParcel with the private Parcel
 * constructor passes it between components in one fixed field order. getType sorts the record into
 * an ITEM_TYPE by the text of name alone.
 */
package com.syrodex.sousvide.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.syrodex.sousvide.db.DbField;
import com.syrodex.sousvide.db.DbTable;

import org.json.JSONObject;

@DbTable(name = "WpsCalculatorCategoryValue")
public class WpsCalculatorCategoryValueItem implements Parcelable {

	@DbField(isUsed = false)
	private static final String TAG = WpsCalculatorCategoryValueItem.class.getSimpleName();

	/**
	 * Neither Parse nor the Parcel code touches this key, so it keeps whatever the database layer
	 * or caller assigns.
	 */
	@DbField(isPrimaryKey = true, name = "_id")
	public int _id;

	@DbField(isUsed = false)
	private static final String ID = "id";
	public String uniqueID;

	@DbField(isUsed = false)
	private static final String CATEGORY_ID = "category_id";
	public String categoryID;

	@DbField(isUsed = false)
	private static final String EXPLANATION_TEXT = "explanation_text";
	public String explanationText;

	@DbField(isUsed = false)
	private static final String EXPLANATION_TITLE = "explanation_title";
	public String explanationTitle;

	@DbField(isUsed = false)
	private static final String INSTRUCTIONS = "instructions";
	public String instructions;

	@DbField(isUsed = false)
	private static final String NAME = "name";
	public String name;

	// The API contains a labelText field
	@DbField(isUsed = false)
	private static final String LABEL_TEXT = "labelText";
	public String labelText;

	@DbField(isUsed = false)
	private static final String ORDER = "order";
	/**
	 * The column is named order_ rather than order because ORDER is an SQL keyword. The field is a
	 * boxed Integer, so an absent value stays null instead of reading as 0.
	 */
	@DbField(name = "order_")
	public Integer order;

	@DbField(isUsed = false)
	private static final String PARENT_ID = "parent_id";
	public String parentID;

	@DbField(isUsed = false)
	private static final String RECIPE_DESCRIPTION_1 = "recipe1_description";
	public String recipeDescription1;

	@DbField(isUsed = false)
	private static final String RECIPE_DESCRIPTION_2 = "recipe2_description";
	public String recipeDescription2;

	@DbField(isUsed = false)
	private static final String RECIPE_DESCRIPTION_3 = "recipe3_description";
	public String recipeDescription3;

	@DbField(isUsed = false)
	private static final String RECIPE_LINK_1 = "recipe1_link";
	public String recipeLink1;

	@DbField(isUsed = false)
	private static final String RECIPE_LINK_2 = "recipe2_link";
	public String recipeLink2;

	@DbField(isUsed = false)
	private static final String RECIPE_LINK_3 = "recipe3_link";
	public String recipeLink3;

	@DbField(isUsed = false)
	private static final String RECIPE_PARA_1 = "recipe_para1";
	public String recipePara1;

	@DbField(isUsed = false)
	private static final String RECIPE_PARA_2 = "recipe_para2";
	public String recipePara2;

	@DbField(isUsed = false)
	private static final String RECIPE_TEMP = "recipe_temp_celsius";
	public String recipeTemp;

	@DbField(isUsed = false)
	private static final String RECIPE_TIME = "recipe_time1";
	public String recipeTime;

	@DbField(isUsed = false)
	private static final String RECIPE_TITLE_1 = "recipe1_title";
	public String recipeTitle1;

	@DbField(isUsed = false)
	private static final String RECIPE_TITLE_2 = "recipe2_title";
	public String recipeTitle2;

	@DbField(isUsed = false)
	private static final String RECIPE_TITLE_3 = "recipe3_title";
	public String recipeTitle3;

	@DbField(isUsed = false)
	private static final String TITLE_LEFT = "title-left";
	public String titleLeft;

	@DbField(isUsed = false)
	private static final String TITLE_RIGHT = "title-right";
	public String titleRight;

	/**
	 * Neither Parse nor the Parcel code sets this field.
	 */
	@DbField(isUsed = false)
	public String val;

	/**
	 * slug has no annotation and is neither parsed nor parcelled.
	 */
	public String slug;

	public WpsCalculatorCategoryValueItem() {
	}

	/**
	 * Keys are applied one after another, each only if present, so a missing key keeps the field's
	 * prior value. The first failing read stops the rest. For example, if order holds "abc",
	 * getInt throws: uniqueID through name stay set, while parentID through categoryID are
	 * skipped, and the error is logged.
	 */
	public void Parse(JSONObject json) {
		if (json != null) {
			try {
				if (json.has(ID)) {
					uniqueID = json.getString(ID);
				}
				if (json.has(EXPLANATION_TEXT)) {
					explanationText = json.getString(EXPLANATION_TEXT);
				}
				if (json.has(EXPLANATION_TITLE)) {
					explanationTitle = json.getString(EXPLANATION_TITLE);
				}
				if (json.has(INSTRUCTIONS)) {
					instructions = json.getString(INSTRUCTIONS);
				}
				if (json.has(LABEL_TEXT)) {
					labelText = json.getString(LABEL_TEXT);
				}
				if (json.has(NAME)) {
					name = json.getString(NAME);
				}
				if (json.has(ORDER)) {
					// org.json also accepts a numeric string here; other text throws and ends the
					// parse.
					order = json.getInt(ORDER);
				}
				if (json.has(PARENT_ID)) {
					parentID = json.getString(PARENT_ID);
				}
				if (json.has(RECIPE_DESCRIPTION_1)) {
					recipeDescription1 = json.getString(RECIPE_DESCRIPTION_1);
				}
				if (json.has(RECIPE_DESCRIPTION_2)) {
					recipeDescription2 = json.getString(RECIPE_DESCRIPTION_2);
				}
				if (json.has(RECIPE_DESCRIPTION_3)) {
					recipeDescription3 = json.getString(RECIPE_DESCRIPTION_3);
				}
				if (json.has(RECIPE_LINK_1)) {
					recipeLink1 = json.getString(RECIPE_LINK_1);
				}
				if (json.has(RECIPE_LINK_2)) {
					recipeLink2 = json.getString(RECIPE_LINK_2);
				}
				if (json.has(RECIPE_LINK_3)) {
					recipeLink3 = json.getString(RECIPE_LINK_3);
				}
				if (json.has(RECIPE_PARA_1)) {
					recipePara1 = json.getString(RECIPE_PARA_1);
				}
				if (json.has(RECIPE_PARA_2)) {
					recipePara2 = json.getString(RECIPE_PARA_2);
				}
				if (json.has(RECIPE_TEMP)) {
					recipeTemp = json.getString(RECIPE_TEMP);
				}
				if (json.has(RECIPE_TIME)) {
					recipeTime = json.getString(RECIPE_TIME);
				}
				if (json.has(RECIPE_TITLE_1)) {
					recipeTitle1 = json.getString(RECIPE_TITLE_1);
				}
				if (json.has(RECIPE_TITLE_2)) {
					recipeTitle2 = json.getString(RECIPE_TITLE_2);
				}
				if (json.has(RECIPE_TITLE_3)) {
					recipeTitle3 = json.getString(RECIPE_TITLE_3);
				}
				if (json.has(TITLE_LEFT)) {
					titleLeft = json.getString(TITLE_LEFT);
				}
				if (json.has(TITLE_RIGHT)) {
					titleRight = json.getString(TITLE_RIGHT);
				}
				// categoryID is read last, and it is written and read last in the Parcel methods
				// too, though it is declared near the top.
				if (json.has(CATEGORY_ID)) {
					categoryID = json.getString(CATEGORY_ID);
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot parse calculator category value item", e);
			}
		}
	}

	@Override
	public int describeContents() {
		return 669874;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format that the Parcel constructor reads back. _id, val and slug
		// are not written, so they return as 0 or null.
		dest.writeString(uniqueID);
		dest.writeString(explanationText);
		dest.writeString(explanationTitle);
		dest.writeString(instructions);
		dest.writeString(labelText);
		dest.writeString(name);
		// writeValue tags the nullable Integer so that a null order survives the round trip.
		dest.writeValue(order);
		dest.writeString(parentID);
		dest.writeString(recipeDescription1);
		dest.writeString(recipeDescription2);
		dest.writeString(recipeDescription3);
		dest.writeString(recipeLink1);
		dest.writeString(recipeLink2);
		dest.writeString(recipeLink3);
		dest.writeString(recipePara1);
		dest.writeString(recipePara2);
		dest.writeString(recipeTemp);
		dest.writeString(recipeTime);
		dest.writeString(recipeTitle1);
		dest.writeString(recipeTitle2);
		dest.writeString(recipeTitle3);
		dest.writeString(titleLeft);
		dest.writeString(titleRight);
		dest.writeString(categoryID);
	}

	/**
	 * Each read must stay in step with the matching write above; inserting a field in only one
	 * place shifts every field after it.
	 */
	private WpsCalculatorCategoryValueItem(Parcel in) {
		uniqueID = in.readString();
		explanationText = in.readString();
		explanationTitle = in.readString();
		instructions = in.readString();
		labelText = in.readString();
		name = in.readString();
		order = (Integer) in.readValue(Integer.class.getClassLoader());
		parentID = in.readString();
		recipeDescription1 = in.readString();
		recipeDescription2 = in.readString();
		recipeDescription3 = in.readString();
		recipeLink1 = in.readString();
		recipeLink2 = in.readString();
		recipeLink3 = in.readString();
		recipePara1 = in.readString();
		recipePara2 = in.readString();
		recipeTemp = in.readString();
		recipeTime = in.readString();
		recipeTitle1 = in.readString();
		recipeTitle2 = in.readString();
		recipeTitle3 = in.readString();
		titleLeft = in.readString();
		titleRight = in.readString();
		categoryID = in.readString();
	}

	public static final Parcelable.Creator<WpsCalculatorCategoryValueItem> CREATOR = new Parcelable.Creator<WpsCalculatorCategoryValueItem>() {
		@Override
		public WpsCalculatorCategoryValueItem createFromParcel(Parcel in) {
			return new WpsCalculatorCategoryValueItem(in);
		}

		@Override
		public WpsCalculatorCategoryValueItem[] newArray(int size) {
			return new WpsCalculatorCategoryValueItem[size];
		}
	};

	/**
	 * TYPE_NONE is the fallback that getType returns for any name it does not recognise.
	 */
	public enum ITEM_TYPE {
		TYPE_ROOT,
		TYPE_TYPE,
		TYPE_PRODUCT,
		TYPE_DONENESS,
		TYPE_WEIGHT,
		TYPE_NONE
	}

	/**
	 * The name is compared ignoring case, so "doneness" gives TYPE_DONENESS. A null, empty or
	 * other name, such as "Weights", gives TYPE_NONE. Since the five names are distinct, the order
	 * of the checks does not change the result.
	 */
	public ITEM_TYPE getType() {
		if (!TextUtils.isEmpty(name)) {
			if (name.equalsIgnoreCase("Root")) {
				return ITEM_TYPE.TYPE_ROOT;
			} else if (name.equalsIgnoreCase("Product")) {
				return ITEM_TYPE.TYPE_PRODUCT;
			} else if (name.equalsIgnoreCase("Type")) {
				return ITEM_TYPE.TYPE_TYPE;
			} else if (name.equalsIgnoreCase("Doneness")) {
				return ITEM_TYPE.TYPE_DONENESS;
			} else if (name.equalsIgnoreCase("Weight")) {
				return ITEM_TYPE.TYPE_WEIGHT;
			}
		}
		return ITEM_TYPE.TYPE_NONE;
	}
}
