/*
 * Shows router help text taken from the inherited translation, plus three buttons that each open a
 * fixed help page in a browser. newInstance attaches the caller's bundle as the fragment's
 * arguments. Every button click goes through showHelpPage, which makes sure the address has a
 * scheme and then hands it to whatever app handles ACTION_VIEW.
 */
package com.syrodex.sousvide.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.R;

public class RouterHelpFragment extends FragmentExt3 {

    public static RouterHelpFragment newInstance(Bundle bundle) {
        RouterHelpFragment fragment = new RouterHelpFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container itself.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_router_help, container, false);

        ((TextView) viewGroup.findViewById(R.id.routerHelpTitle)).setText(translation.getRouterHelp());

        // Each listener passes its own fixed address, which already starts with a scheme, so
        // showHelpPage uses it unchanged.
        viewGroup.findViewById(R.id.more_router_bt).setOnClickListener((View view) ->
                showHelpPage("http://bt.custhelp.com/app/answers/detail/a_id/44798/~/i-have-problems-connecting-5ghz-and-dual-band-devices-wirelessly-to-the-bt-hub"));
        viewGroup.findViewById(R.id.more_router_sky).setOnClickListener((View view) ->
                showHelpPage("http://helpforum.sky.com/t5/How-to/Accessing-your-router-settings-page-192-168-0-1/ba-p/2649511"));
        viewGroup.findViewById(R.id.more_router_virgin).setOnClickListener((View view) ->
                showHelpPage("https://help.virginmedia.com/system/templates/selfservice/vm/help/customer/locale/en-GB/portal/200300000001000/article/HELP-2398/Changing-your-Virgin-Media-Hub%27s-wireless-channel"));

        ((TextView) viewGroup.findViewById(R.id.routerHelpTextView)).setText(translation.getRouterHelpDescription());
        return viewGroup;
    }

    private void showHelpPage(String link) {
        final String url;
        if (link.startsWith("http://") || link.startsWith("https://")) {
            url = link;
        } else {
            url = "http://" + link;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This uses the fragment's context, so the click must arrive while the fragment is still
        // attached.
        getContext().startActivity(browserIntent);
    }

    /**
     * Overrides the base class hook with the background image for this screen.
     */
    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_5;
    }

}
