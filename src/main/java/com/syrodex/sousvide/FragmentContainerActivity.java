/*
 * Base activity that shows one fragment at a time in a single container view and moves between
 * fragments with FragmentManager transactions. Every fragment is tagged with its class's simple
 * name, and the navigation methods that add a back stack entry use that same string as the entry
 * name. initFragmentContainer must run before any navigation call, because it supplies the manager
 * and the container id those calls use. saveState writes the root fragment id and current index
 * into a Bundle, and initFragmentContainer reads them back after recreation. getFragmentInstance
 * builds fragments from the integer ids declared at the bottom of the class.
 */
package com.syrodex.sousvide;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.Log;

import com.syrodex.sousvide.cooker.connection.WifiConnectionFragment;
import com.syrodex.sousvide.cooker.home.WifiCookerConfigurationFragment;
import com.syrodex.sousvide.cooker.home.WifiCookerConfigurationProcessFragment;
import com.syrodex.sousvide.cooker.home.WifiCookerHintsFragment;
import com.syrodex.sousvide.cooking.history.CookingHistoryFragment;
import com.syrodex.sousvide.db.DatabaseHelper;
import com.syrodex.sousvide.models.ShareElement;
import com.syrodex.sousvide.models.ShareElements;
import com.syrodex.sousvide.more.RouterHelpFragment;
import com.syrodex.sousvide.translation.Translation;
import com.syrodex.sousvide.translation.TranslationManager;

import java.util.List;

import uk.co.syravex.uitoolkit.FragmentActivityExt;
import uk.co.syravex.uitoolkit.FragmentExt;

public class FragmentContainerActivity extends FragmentActivityExt<DatabaseHelper> {

    private static final String TAG = FragmentContainerActivity.class.getSimpleName();
    public static final boolean USE_DEBUG = false;

    /**
     * Holds the tag of the fragment last placed by setRootFragment, or null until then.
     */
    public String mRootFragmentId;
    protected FragmentManager mFragmentManager;
    protected int mDefaultContainer;
    /**
     * -1 means no current fragment; saveState skips writing it in that case.
     */
    public int mCurrentFragment;
    /**
     * Fetched in onCreate and fetched again in onLanguageChanged, so callers read whatever
     * translation the manager held at the last of those calls.
     */
    protected Translation translation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        translation = TranslationManager.INSTANCE.getTranslation();
    }

    /**
     * Resets both fields to their defaults (-1 and null) before restoring, so a null Bundle or a
     * missing key leaves the default in place.
     */
    public void initFragmentContainer(FragmentManager aFragmentManager, int aDefaultContainer, Bundle aSavedInstanceState) {
        mCurrentFragment = -1;
        mRootFragmentId = null;

        mFragmentManager = aFragmentManager;
        mDefaultContainer = aDefaultContainer;

        if (aSavedInstanceState != null) {
            if (aSavedInstanceState.containsKey("root_fragment")) {
                mRootFragmentId = aSavedInstanceState.getString("root_fragment");
            }
            if (aSavedInstanceState.containsKey("curr_fragment")) {
                mCurrentFragment = aSavedInstanceState.getInt("curr_fragment");
            }
        }
    }

    /**
     * Writes a key only when it holds a real value, so an empty id or -1 is left out and the
     * restore step falls back to its defaults. The keys must match the ones read in
     * initFragmentContainer.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            if (!TextUtils.isEmpty(mRootFragmentId)) {
                outState.putString("root_fragment", mRootFragmentId);
            }
            if (mCurrentFragment != -1) {
                outState.putInt("curr_fragment", mCurrentFragment);
            }
        }
    }

    /**
     * Logs every fragment the manager currently holds, not the back stack entries. A null slot in
     * the list is logged as "???" rather than throwing.
     */
    public void showBackBuffer() {
        List<Fragment> lFragmentList = mFragmentManager.getFragments();

        if (lFragmentList != null) {
            if (lFragmentList.size() > 0) {
                Logger.logInfo("====== Fragments ======");

                for (Fragment lFragment : lFragmentList) {
                    if (lFragment != null) {
                        Logger.logInfo("Fragment: " + lFragment.getClass().toString());
                    } else {
                        Logger.logInfo("Fragment: " + "???");
                    }
                }
                Logger.logInfo("");
            }
        }
    }

    /**
     * The fragment replaces the container contents without a back stack entry, so Back cannot
     * return past it. If the transaction throws, the error is only logged, and mRootFragmentId
     * keeps its old value because replaceFragment sets it after the commit.
     */
    public void setRootFragment(Fragment aFragment) {
        try {
            replaceFragment(aFragment);
        } catch (Exception e1) {
            Logger.logError("setRootFragment", e1);
        }
    }

    /**
     * The four animations are, in order, enter, exit, pop-enter and pop-exit. The entry name and
     * the tag are both the class simple name, which getActiveFragment relies on to find the
     * fragment again.
     */
    public void goTo(Fragment aFragment) {
        mFragmentManager
                .beginTransaction()
                .addToBackStack(getName(aFragment))
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_left_2nd, R.anim.slide_right, R.anim.slide_right_2nd)
                .replace(mDefaultContainer, aFragment, getName(aFragment)).commit();
        // Runs the committed transaction at once, so the new fragment is attached when the method
        // returns.
        mFragmentManager.executePendingTransactions();
    }

    /**
     * Adds no back stack entry, so Back skips this screen, and getActiveFragment still reports the
     * fragment of the top entry instead.
     */
    public void goToNoBackStack(Fragment aFragment) {
        mFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_left_2nd, R.anim.slide_right, R.anim.slide_right_2nd)
                .replace(mDefaultContainer, aFragment, getName(aFragment)).commit();
        mFragmentManager.executePendingTransactions();
    }

    public void onLanguageChanged() {
        translation = TranslationManager.INSTANCE.getTranslation();
    }

    /**
     * With isLollipop, the transitions are set on the fragment before the transaction is built, so
     * they are in place when it runs; without it, no platform transition class is touched.
     * shareElements must be non-null, because its list is iterated.
     */
    @TargetApi(21)
    public void goTo(FragmentExt fragment, boolean isLollipop, ShareElements shareElements) {
        // Both branches build the same transaction with its shared elements; only this branch sets
        // transitions on the fragment.
        if (isLollipop) {
            fragment.setSharedElementEnterTransition(new DetailsTransition());
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(new DetailsTransition());

            FragmentTransaction lFragmentTransaction = mFragmentManager.beginTransaction().addToBackStack(getName(fragment))
                    .replace(mDefaultContainer, fragment, getName(fragment));

            // Each view is paired with a name, and the incoming fragment uses that name to match
            // the shared element.
            for (ShareElement element : shareElements.mList) {
                lFragmentTransaction.addSharedElement(element.mView, element.mName);
            }
            lFragmentTransaction.commit();
        } else {
            FragmentTransaction lFragmentTransaction = mFragmentManager.beginTransaction().addToBackStack(getName(fragment))
                    .replace(mDefaultContainer, fragment, getName(fragment));

            for (ShareElement element : shareElements.mList) {
                lFragmentTransaction.addSharedElement(element.mView, element.mName);
            }
            lFragmentTransaction.commit();
        }
        // Shared by both branches, so either path has finished its transaction when the method
        // returns.
        mFragmentManager.executePendingTransactions();
    }

    /**
     * A 0 animation id means no animation, so only the incoming fragment slides in, and on Back
     * only the outgoing one slides out while the fragment beneath appears without motion.
     */
    public void goToOverlay(Fragment aFragment) {
        mFragmentManager
                .beginTransaction()
                .addToBackStack(getName(aFragment))
                .setCustomAnimations(R.anim.slide_right, 0, 0, R.anim.slide_left_2nd)
                .replace(mDefaultContainer, aFragment, getName(aFragment)).commit();
        mFragmentManager.executePendingTransactions();
    }

    /**
     * Empty here, so the call has no effect unless a subclass overrides it.
     */
    public void fragmentSelected(int aCurrentSelectedItem, Bundle bundle) {
    }

    /**
     * Finds the fragment through the top back stack entry's name, which equals its tag. With an
     * empty stack it returns null even while a root fragment is showing, since setRootFragment
     * adds no entry.
     */
    public Fragment getActiveFragment() {
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            return null;
        }

        String tag = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
        return mFragmentManager.findFragmentByTag(tag);
    }

    public String getRootFragmentId() {
        return mRootFragmentId;
    }

    /**
     * Tags of fragments of the same class are equal, so replacing with a second instance of one
     * class gives the same root id.
     */
    private void replaceFragment(Fragment aFragment) {
        mFragmentManager.beginTransaction().replace(mDefaultContainer, aFragment, getName(aFragment)).commit();
        mFragmentManager.executePendingTransactions();

        mRootFragmentId = getName(aFragment);
    }

    /**
     * Used as both tag and back stack name. Two fragments of one class share it, so a tag lookup
     * cannot tell them apart.
     */
    protected String getName(Fragment aFragment) {
        return aFragment.getClass().getSimpleName();
    }

    /**
     * Pops one entry synchronously, so the back stack count has already dropped by one when the
     * call returns.
     */
    public void goOneBack() {
        mFragmentManager.popBackStackImmediate();
    }

    /**
     * Counts back stack entries only, so a root fragment placed without an entry is not counted.
     */
    public int getSize() {
        return mFragmentManager.getBackStackEntryCount();
    }

    public boolean isEmpty() {
        return (getSize() == 0);
    }

    /**
     * Pops every entry one at a time, each pop running at once. With 3 entries the count is read
     * as 3 and three pops leave the stack empty, back at the root fragment.
     */
    public void goToTheRootFragmentBack() {
        // Count taken once, since each pop shrinks the back stack
        int size = mFragmentManager.getBackStackEntryCount();

        for (int i = 0; i < size; i++) {
            goOneBack();
        }
    }

    /**
     * popBackStack only queues each pop, so the count cannot shrink during the loop.
     * executePendingTransactions then runs every queued pop together, and any failure there is
     * logged instead of thrown.
     */
    public void clearHistory() {
        int entryCount = mFragmentManager.getBackStackEntryCount();

        for (int i = 0; i < entryCount; i++) {
            mFragmentManager.popBackStack();
        }
        try {
            mFragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Each id maps to one fragment's newInstance factory, and the same argument Bundle is passed
     * through. An id that matches no case leaves the result null, so callers must check it.
     */
    public FragmentExt3 getFragmentInstance(int aFragmentId, Bundle aArguments) {
        FragmentExt3 lFragment = null;

        switch (aFragmentId) {
            case FRAGMENT_PAGE_CALCULATOR:
                lFragment = CalculatorMainFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_MANUAL:
                lFragment = ManualHomeFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_RECIPES:
                lFragment = RecipeCategoryFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_ACCOUNT:
                lFragment = MyAccountHomeFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_MORE:
                lFragment = MoreHomeFragment.newInstance(aArguments);
                break;

            case FRAGMENT_COOKING_INSTRUCTION:
                lFragment = CookingInstructionsFragment.newInstance(aArguments);
                break;
            case FRAGMENT_SAVED_RECIPES:
                lFragment = SavedRecipesFragment.newInstance(aArguments);
                break;
            case FRAGMENT_SELECT_PRODUCTS:
                lFragment = SelectProductFragment.newInstance(aArguments);
                break;
            case FRAGMENT_SELECT_COOKING_STYLE:
                lFragment = SelectCookingStyleFragment.newInstance(aArguments);
                break;

            case FRAGMENT_ADD_RECIPE:
                lFragment = AddRecipeFragment.newInstance(aArguments);
                break;
            case FRAGMENT_ADD_RECIPE_P2:
                lFragment = AddRecipePage2Fragment.newInstance(aArguments);
                break;
            case FRAGMENT_ADD_RECIPE_P3:
                lFragment = AddRecipePage3Fragment.newInstance(aArguments);
                break;
            case FRAGMENT_DETAIL_RECIPE:
                lFragment = RecipeDetailFragment.newInstance(aArguments);
                break;
            case FRAGMENT_FORUM:
                lFragment = ForumFragment.newInstance(aArguments);
                break;
            case FRAGMENT_FORUM_DETAIL:
                lFragment = ForumDetailFragment.newInstance(aArguments);
                break;
            case FRAGMENT_ADD_POST:
                lFragment = AddPostFragment.newInstance(aArguments);
                break;
            case FRAGMENT_WEB:
                lFragment = WebFragment.newInstance(aArguments);
                break;
            case FRAGMENT_BT:
                lFragment = BtConnectFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_CALCULATOR_PRODUCT:
                lFragment = ProductCalculateFragment.newInstance(aArguments);
                break;
            case FRAGMENT_PAGE_RECIPES_LIST:
                lFragment = RecipesHomeFragment.newInstance(aArguments);
                break;
            case FRAGMENT_DEVICE_CONNECTION_FRAGMENT:
                lFragment = WifiConnectionFragment.newInstance(aArguments);
                break;
            case FRAGMENT_WIFI_CONFIGURATION_FRAGMENT:
                lFragment = WifiCookerConfigurationFragment.newInstance(aArguments);
                break;
            case FRAGMENT_WIFI_CONFIGURATION_PROCESS_FRAGMENT:
                lFragment = WifiCookerConfigurationProcessFragment.newInstance(aArguments);
                break;
            case FRAGMENT_WIFI_HINTS_FRAGMENT:
                lFragment = WifiCookerHintsFragment.newInstance(aArguments);
                break;
            case FRAGMENT_ROUTER_HELP:
                lFragment = RouterHelpFragment.newInstance(aArguments);
                break;
            case FRAGMENT_CURRENT_STATUS:
                lFragment = CurrentStatusFragment.newInstance(aArguments);
                break;
            case FRAGMENT_COOKING_HISTORY:
                lFragment = CookingHistoryFragment.newInstance(aArguments);
                break;
            case FRAGMENT_MY_ACCOUNT:
                lFragment = MyAccountFragment.newInstance(aArguments);
                break;
        }

        return lFragment;
    }

    /**
     * Ids accepted by getFragmentInstance. The values are plain ints, so they can be stored in
     * mCurrentFragment and saved through saveState.
     */
    public static final int FRAGMENT_PAGE_CALCULATOR = 0;
    public static final int FRAGMENT_PAGE_MANUAL = 1;
    public static final int FRAGMENT_PAGE_RECIPES = 2;
    public static final int FRAGMENT_PAGE_ACCOUNT = 3;
    public static final int FRAGMENT_PAGE_MORE = 4;

    public static final int FRAGMENT_COOKING_INSTRUCTION = 5;
    public static final int FRAGMENT_SAVED_RECIPES = 6;
    public static final int FRAGMENT_SELECT_PRODUCTS = 7;
    public static final int FRAGMENT_SELECT_COOKING_STYLE = 8;
    public static final int FRAGMENT_MANUAL = 9;

    public static final int FRAGMENT_ADD_RECIPE = 10;
    public static final int FRAGMENT_ADD_RECIPE_P2 = 11;
    public static final int FRAGMENT_ADD_RECIPE_P3 = 12;
    public static final int FRAGMENT_DETAIL_RECIPE = 13;
    public static final int FRAGMENT_FORUM = 14;
    public static final int FRAGMENT_FORUM_DETAIL = 15;
    public static final int FRAGMENT_ADD_POST = 16;
    public static final int FRAGMENT_WEB = 17;
    public static final int FRAGMENT_BT = 18;

    public static final int FRAGMENT_PAGE_CALCULATOR_PRODUCT = 19;
    public static final int FRAGMENT_PAGE_RECIPES_LIST = 20;

    /**
     * Ids 21 to 25 map to the fragments imported from the connection, home and more packages.
     */
    public static final int FRAGMENT_DEVICE_CONNECTION_FRAGMENT = 21;
    public static final int FRAGMENT_WIFI_CONFIGURATION_FRAGMENT = 22;
    public static final int FRAGMENT_WIFI_CONFIGURATION_PROCESS_FRAGMENT = 23;
    public static final int FRAGMENT_WIFI_HINTS_FRAGMENT = 24;
    public static final int FRAGMENT_ROUTER_HELP = 25;

    /**
     * Ids 26 to 28 are the last cases in getFragmentInstance; any larger id yields null.
     */
    public static final int FRAGMENT_CURRENT_STATUS = 26;
    public static final int FRAGMENT_COOKING_HISTORY = 27;
    public static final int FRAGMENT_MY_ACCOUNT = 28;
}
