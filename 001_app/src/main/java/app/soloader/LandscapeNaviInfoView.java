/*
 * Landscape panel of turn-by-turn navigation details. The constructor inflates one layout and
 * keeps references to its children, which hold two alternative presentations: a left panel with
 * distance, road name and remaining time and distance, and a top strip with distance and road
 * name. showLeftLayout picks which one is visible, and updateNaviInfo fills only the visible one
 * while showing one turn icon in both. showContinueButton swaps the button with the remaining-time
 * texts. destroy recycles the icon and clears every view reference, so no other method may run
 * after it.
 */
package app.soloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.R;
import com.amap.api.navi.model.InnerNaviInfo;

public final class LandscapeNaviInfoView extends NaviInfoViewBase {
    public Button continueButton;
    /**
     * Text and highlight colours passed to the HTML formatters for remaining time and distance;
     * both default to white.
     */
    public String highlightColor = "#FFFFFF";
    public Bitmap icon;
    public TextView infoText0;
    public TextView infoText1;
    public TextView infoText2;
    public TextView infoText3;
    public TextView infoText4;
    public ImageView leftTurnImageView;
    public ImageView infoView;
    public RelativeLayout leftLayout;
    public String textColor = "#FFFFFF";
    public RelativeLayout vLayout;
    public ImageView vTurnImageView;
    public TextView vTurnText;
    public TextView vTurnToText;

    // The byte argument only selects this constructor; its value is not used.
    public LandscapeNaviInfoView(Context context, byte tag) {
        super(context);
        // Inflated without a parent and attached by addView at the end, after all children have
        // been looked up.
        LinearLayout linearLayout = (LinearLayout) ViewInflater.inflate(context, R.layout.amap_navi_lbs_naviinfo_land, null);
        this.infoView = (ImageView) linearLayout.findViewById(R.id.navi_sdk_info_land_gps);
        this.leftLayout = (RelativeLayout) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_left);
        this.vLayout = (RelativeLayout) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_top);
        this.vTurnImageView = (ImageView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_nextturn_view_top);
        this.vTurnText = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_DisText_top);
        this.vTurnToText = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_nextRoadNameText_top);
        this.continueButton = (Button) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_navi_continue);
        this.infoText1 = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_DisText_left);
        this.infoText4 = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_nextRoadNameText_left);
        this.infoText0 = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_text_time);
        this.infoText2 = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_text_distance);
        this.infoText3 = (TextView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_text_remain);
        this.leftTurnImageView = (ImageView) linearLayout.findViewById(R.id.navi_sdk_lbs_naviinfo_land_nextturn_view_left);
        addView(linearLayout);
    }

    @Override
    public final Button getContinueButton() {
        return this.continueButton;
    }

    @Override
    public final void setSpeedLevel(int i) {
        // Levels 1 to 3 each set one fixed label on the continue button; any other level leaves
        // its text as it was.
        switch (i) {
            case 1:
                this.continueButton.setText("低速");
                return;
            case 2:
                this.continueButton.setText("中速");
                return;
            case 3:
                this.continueButton.setText("高速");
                return;
            default:
                return;
        }
    }

    @Override
    public final void updateNaviInfo(InnerNaviInfo innerNaviInfo) {
        Bitmap bitmap;
        // 0 is View.VISIBLE, so a hidden layout's text is not refreshed and keeps stale values
        // until it is shown and updated again.
        if (this.leftLayout.getVisibility() == 0) {
            this.infoText1.setText(NaviTextFormat.formatDistance(innerNaviInfo.getCurStepRetainDistance()));
            this.infoText4.setText(innerNaviInfo.getNextRoadName());
            // Remaining time is formatted first, then wrapped in HTML using the two colours and
            // parsed by Html.fromHtml into styled text; remaining distance is turned into HTML in
            // one step.
            Spanned fromHtml = Html.fromHtml(NaviTextFormat.formatTimeHtml(NaviTextFormat.formatTime(innerNaviInfo.getPathRetainTime()), this.textColor, this.highlightColor));
            Spanned fromHtml2 = Html.fromHtml(NaviTextFormat.formatDistanceHtml(innerNaviInfo.getPathRetainDistance(), this.textColor, this.highlightColor));
            this.infoText0.setText(fromHtml);
            this.infoText2.setText(fromHtml2);
        }
        if (this.vLayout.getVisibility() == 0) {
            this.vTurnText.setText(NaviTextFormat.formatDistance(innerNaviInfo.getCurStepRetainDistance()));
            this.vTurnToText.setText(innerNaviInfo.getNextRoadName());
        }
        byte[] iconData = innerNaviInfo.getIconData();
        int iconType = innerNaviInfo.getIconType();
        // Icon types above 20 leave the current icon in both image views unchanged.
        if (iconType <= 20) {
            // Icon bytes sent with the info take precedence over the bundled drawables.
            if (iconData != null) {
                bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            } else {
                // Without bytes, type 20 uses the sou20 drawable and lower types index
                // iconResources, so type 3 loads iconResources[3]; the type is assumed to be
                // non-negative and within that array.
                bitmap = BitmapFactory.decodeResource(ViewInflater.getContext(), iconType > 19 ? R.drawable.amap_navi_hud_sou20 : iconResources[iconType]);
            }
            this.icon = bitmap;
            this.leftTurnImageView.setImageBitmap(this.icon);
            // The same bitmap backs both turn images, so either layout shows the current turn when
            // it is switched in.
            this.vTurnImageView.setImageBitmap(this.icon);
        }
    }

    @Override
    public final void showLeftLayout(boolean z) {
        // false shows the top strip and hides the left panel (8 is View.GONE); true does the
        // reverse.
        if (!z) {
            this.vLayout.setVisibility(0);
            this.leftLayout.setVisibility(8);
            return;
        }
        this.vLayout.setVisibility(8);
        this.leftLayout.setVisibility(0);
    }

    @Override
    public final void destroy() {
        // Recycling frees the bitmap's pixels now instead of waiting for garbage collection.
        if (this.icon != null) {
            this.icon.recycle();
            this.icon = null;
        }
        this.icon = null;
        this.infoView = null;
        this.leftLayout = null;
        this.vLayout = null;
        this.leftTurnImageView = null;
        this.infoText1 = null;
        this.infoText4 = null;
        this.vTurnImageView = null;
        this.vTurnText = null;
        this.vTurnToText = null;
        this.continueButton = null;
        this.infoText0 = null;
        this.infoText2 = null;
        this.infoText3 = null;
    }

    @Override
    public final void showContinueButton(boolean z) {
        AMapNavi instance = AMapNavi.getInstance(getContext());
        // When the navigation type is 2, the button is shown and the three texts are hidden
        // whatever z says; otherwise z chooses between the button and the texts.
        if (instance == null || instance.getNaviType() != 2) {
            if (!z) {
                this.continueButton.setVisibility(8);
                this.infoText0.setVisibility(0);
                this.infoText3.setVisibility(0);
                this.infoText2.setVisibility(0);
                return;
            }
            this.continueButton.setVisibility(0);
            this.infoText0.setVisibility(8);
            this.infoText3.setVisibility(8);
            this.infoText2.setVisibility(8);
            return;
        }
        this.continueButton.setVisibility(0);
        this.infoText0.setVisibility(8);
        this.infoText3.setVisibility(8);
        this.infoText2.setVisibility(8);
    }

    @Override
    public final void showGpsIcon(boolean z) {
        if (z) {
            this.infoView.setVisibility(0);
        } else {
            this.infoView.setVisibility(8);
        }
    }
}
