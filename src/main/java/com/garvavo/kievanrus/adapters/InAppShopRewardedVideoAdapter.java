/*
 * Builds a RecyclerView list of rewarded offers for the in-app shop: three video-ad rows, then a
 * subscribe section of social pages not yet visited, then an invite section of networks not yet
 * used for invites. The constructor fills two static parallel lists: itemTypes holds the purchase
 * type, and menuItemInfo holds a string resource id at the same index, with 0 and 1 marking the
 * two section header rows. getItemViewType treats position 3 and getPositionForInviteDivider as
 * headers, so both lists must keep this order. Clicks are passed to the OnClickListener supplied
 * by the host.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class InAppShopRewardedVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every adapter instance and removeItemTypes share this list; each constructor call
     * rebuilds it from scratch.
     */
    public static ArrayList<InAppPurchaseType> itemTypes;
    /**
     * String resource id for the row at the same index in itemTypes, or 0 and 1 marking the
     * subscribe and invite header rows; it is null until an adapter has been constructed.
     */
    private static ArrayList<Integer> menuItemInfo;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM= 2;
    private LayoutInflater mInflater;
    /**
     * Keeps the most recently inflated header view.
     */
    private View viewHeader;
    private OnClickListener mListener;

    /**
     * Removes a completed offer from both lists, then drops a section header once the controller
     * reports that section finished.
     */
    public static void removeItemTypes(InAppPurchaseType type){
        // The index is read before the type leaves itemTypes, and the int from indexOf selects
        // remove(int index); a type not in the list gives -1 and remove throws
        // IndexOutOfBoundsException.
        menuItemInfo.remove(itemTypes.indexOf(type));
        itemTypes.remove(type);
        if (InAppShopController.getInstance().isAllSocialVisited()) {
            itemTypes.remove(InAppPurchaseType.SUBSCRIBE);
            // The Object cast selects remove(Object), so the first Integer equal to 0 (the
            // subscribe marker) is removed, not the element at index 0.
            menuItemInfo.remove((Object) 0);
        }
        if (InAppShopController.getInstance().isAllInviteFriends()) {
            itemTypes.remove(InAppPurchaseType.SUBSCRIBE_INVITE);
            // Likewise removes the value 1, the invite marker, rather than the row at index 1.
            menuItemInfo.remove((Object) 1);
        }

    }
    //These numbers are arrays numbers in which should be subscriber and invite divider
    public int getPositionForInviteDivider() {
        // With every social page visited there is no subscribe section, so the invite header
        // follows the three video rows at index 3.
        int position = 3;
        if (!InAppShopController.getInstance().isAllSocialVisited()) {
            // Otherwise indexes 0-2 are video rows and 3 is the subscribe header, so the divider
            // lands at 4 plus one per remaining social row; with Facebook and Instagram left this
            // gives 4, then 5, then 6, matching 0-2 video, 3 header, 4 Facebook, 5 Instagram, 6
            // invite header.
            position = 4;
            if (itemTypes.contains(InAppPurchaseType.FACEBOOK)) {
                position = 5;
            }
            if (itemTypes.contains(InAppPurchaseType.VKONTAKTE)) {
                position += 1;
            }
            if (itemTypes.contains(InAppPurchaseType.TWITTER)) {
                position += 1;
            }
            if (itemTypes.contains(InAppPurchaseType.INSTAGRAM)) {
                position += 1;
            }
        }
        return position;
    }

    public InAppShopRewardedVideoAdapter(Context context, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        itemTypes = new ArrayList<>();

        itemTypes.add(InAppPurchaseType.ADMOB_SINGLE_PURCHASE);
        itemTypes.add(InAppPurchaseType.ADMOB_PURCHASE);
        itemTypes.add(InAppPurchaseType.ADMOB_GEMS);

        menuItemInfo = new ArrayList<>();
        menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob_single);
        menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob);
        menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob_gems);

        // The order of these additions must match getPositionForInviteDivider and the fixed header
        // at position 3, and each add to itemTypes is paired with one to menuItemInfo so the
        // indexes stay aligned.
        if (!InAppShopController.getInstance().isAllSocialVisited()) {
            itemTypes.add(InAppPurchaseType.SUBSCRIBE);
            menuItemInfo.add(0);
        }
        // Each unvisited network gets its own row, all sharing the same social title text.
        if (!InAppShopController.getInstance().getSocialVisited().getFacebookVisited()) {
            itemTypes.add(InAppPurchaseType.FACEBOOK);
            menuItemInfo.add(R.string.in_app_shop_rewarding_social_admob);
        }
        if (!InAppShopController.getInstance().getSocialVisited().getVkontakteVisited()) {
            itemTypes.add(InAppPurchaseType.VKONTAKTE);
            menuItemInfo.add(R.string.in_app_shop_rewarding_social_admob);
        }
        if (!InAppShopController.getInstance().getSocialVisited().getInstagramVisited()) {
            itemTypes.add(InAppPurchaseType.INSTAGRAM);
            menuItemInfo.add(R.string.in_app_shop_rewarding_social_admob);
        }
        if (!InAppShopController.getInstance().getSocialVisited().getTwitterVisited()) {
            itemTypes.add(InAppPurchaseType.TWITTER);
            menuItemInfo.add(R.string.in_app_shop_rewarding_social_admob);
        }

        if (!InAppShopController.getInstance().isAllInviteFriends()) {
            itemTypes.add(InAppPurchaseType.SUBSCRIBE_INVITE);
            menuItemInfo.add(1);
        }
        // Invite rows use the same title resource as the gems video row; the number shown comes
        // from configureVHItemHolder.
        if (!InAppShopController.getInstance().getSocialVisited().getFacebookInvited()) {
            itemTypes.add(InAppPurchaseType.INVITE_FRIENDS_FACEBOOK);
            menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob_gems);
        }
        if (!InAppShopController.getInstance().getSocialVisited().getVkontakteInvited()) {
            itemTypes.add(InAppPurchaseType.INVITE_FRIENDS_VKONTAKTE);
            menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob_gems);
        }
        if (!InAppShopController.getInstance().getSocialVisited().getTwitterInvited()) {
            itemTypes.add(InAppPurchaseType.INVITE_FRIENDS_TWITTER);
            menuItemInfo.add(R.string.in_app_shop_rewarding_video_admob_gems);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Header rows inflate the premium header layout; every other row uses the rewarded-video
        // row layout.
        if (viewType == TYPE_HEADER){
            viewHeader = mInflater.inflate(R.layout.rv_header_in_app_shop_premium,parent,false);
            return new VHHeader(viewHeader);
        } else {
            view = mInflater.inflate(R.layout.rv_item_in_app_shop_rewarded_video,parent,false);
            return new VHItem(view);
        }
        
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  VHItem) {
            configureVHItemHolder((VHItem) holder,position);
        } else if (holder instanceof VHHeader) {
            configureVHHeaderHolder((VHHeader) holder);
        }
    }

    private void configureVHHeaderHolder(VHHeader holder) {
        // Position 3 is the subscribe header only while that section exists; when it does not,
        // getPositionForInviteDivider also returns 3 and the next branch gives it the invite
        // title.
        if (holder.getAdapterPosition() == 3
                && !InAppShopController.getInstance().isAllSocialVisited()) {
            holder.headerTitle.setText(R.string.subscribe);
        } else if (holder.getAdapterPosition() == getPositionForInviteDivider()) {
            holder.headerTitle.setText(R.string.title_invite_friends);
        }
    }

    private void configureVHItemHolder(VHItem holder, int position) {

        // The position indexes both parallel lists directly, because header rows are counted in
        // them too.
        final InAppPurchaseType type = itemTypes.get(position);

        // Amount shown in the title: NumberHelp.get results for the larger values, plain
        // String.valueOf for the 40 and 30 video rewards; types without a case keep the empty
        // string.
        String countI = "";
        switch (type) {
            case ADMOB_SINGLE_PURCHASE:
                countI = NumberHelp.get(1000);
                break;
            case ADMOB_PURCHASE:
                countI = String.valueOf(40);
                break;
            case ADMOB_GEMS:
                countI = String.valueOf(30);
                break;
            case INVITE_FRIENDS_FACEBOOK:
            case INVITE_FRIENDS_VKONTAKTE:
            case INVITE_FRIENDS_TWITTER:
                countI = NumberHelp.get(15);
                break;
            case FACEBOOK:
            case VKONTAKTE:
            case INSTAGRAM:
            case TWITTER:
                countI = NumberHelp.get(3000);
                break;
            default:
                break;
        }

        final String count = countI;

        Integer menuItem = menuItemInfo.get(position);
        // Values 0 and 1 are header markers, not resource ids, so only values above 1 produce a
        // title.
        if (menuItem != null && menuItem > 1) {
            String titleMessage = "";
            // For the "ar" locale the title is rebuilt by hand from the resource text instead of
            // passing count along with the resource.
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                // Only ADMOB_PURCHASE sets count to "40"; for it the text after the last ']' comes
                // first, then "+40", then the characters from index 4 through that ']', while
                // other rows take the text from index 4 on and append the count followed by "+".
                if (count.equals("40")) {
                    titleMessage = GameEngineController.getString(menuItemInfo.get(position)).substring(GameEngineController.getString(menuItemInfo.get(position)).lastIndexOf("]") + 1) + " " + "+" + count + " " + GameEngineController.getString(menuItemInfo.get(position)).substring(4, GameEngineController.getString(menuItemInfo.get(position)).lastIndexOf("]") + 1);
                } else {
                    titleMessage = GameEngineController.getString(menuItemInfo.get(position)).substring(4) + " " + count + "+";
                }
            } else {
                // Other locales pass count together with the resource id to
                // GameEngineController.getString.
                titleMessage = GameEngineController.getString(menuItemInfo.get(position), count);
            }
            holder.iconTitle.setText(titleMessage);
        }

        // Only the three video types reach a listener callback here; every other type falls to
        // default.
        holder.rewardButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                switch (type) {
                    case ADMOB_SINGLE_PURCHASE:
                        mListener.watchSingleButtonClicked();
                        break;
                    case ADMOB_PURCHASE:
                        mListener.watchConstantButtonClicked();
                        break;
                    case ADMOB_GEMS:
                        mListener.watchGemsButtonClicked();
                        break;
                    default:
                        break;
                }
            }
        });
        holder.icon.setImageResource(getIconForType(type));
        // Icon taps are forwarded with the type for each social and invite row; video rows ignore
        // the tap.
        holder.icon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                switch (type) {
                    case FACEBOOK:
                    case VKONTAKTE:
                    case INSTAGRAM:
                    case TWITTER:
                    case INVITE_FRIENDS_FACEBOOK:
                    case INVITE_FRIENDS_VKONTAKTE:
                    case INVITE_FRIENDS_TWITTER:
                        mListener.socialIconButtonClicked(type);
                        break;
                    default:
                        break;
                }
            }
        });

        // on friend invite - instruction button must be hidden
        if (type == InAppPurchaseType.ADMOB_GEMS
                || type == InAppPurchaseType.ADMOB_PURCHASE
                || type == InAppPurchaseType.ADMOB_SINGLE_PURCHASE) {
            holder.rewardButton.setVisibility(View.VISIBLE);
        } else {
            holder.rewardButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The header rows are entries in itemTypes too (SUBSCRIBE and SUBSCRIBE_INVITE), so the
        // size already counts them.
        return itemTypes.size();
    }

    @Override
    public int getItemViewType (int position) {
        // Position 3 is the subscribe header, or the invite header when
        // getPositionForInviteDivider also returns 3.
        if (position != 3 && position != getPositionForInviteDivider()) {
            return TYPE_ITEM;
        } else {
            return TYPE_HEADER;
        }
    }

    /**
     * Implemented by the host: the three watch methods come from the reward button,
     * socialIconButtonClicked from the icon.
     */
    public interface OnClickListener {
        void watchSingleButtonClicked();
        void watchConstantButtonClicked();
        void watchGemsButtonClicked();
        void socialIconButtonClicked(InAppPurchaseType type);
    }

    /**
     * Picks the network drawable for social and invite types; video types and any other type keep
     * the video icon, and Instagram has no invite type here.
     */
    private int getIconForType(InAppPurchaseType type) {
        int icon = R.drawable.bt_shop_video_admob;
        switch (type) {
            case FACEBOOK:
            case INVITE_FRIENDS_FACEBOOK:
                icon = R.drawable.bt_shop_social_facebook;
                break;
            case VKONTAKTE:
            case INVITE_FRIENDS_VKONTAKTE:
                icon = R.drawable.bt_shop_social_vkontakte;
                break;
            case INSTAGRAM:
                icon = R.drawable.bt_shop_social_instagram;
                break;
            case TWITTER:
            case INVITE_FRIENDS_TWITTER:
                icon = R.drawable.bt_shop_social_twitter;
                break;
            default: break;
        }
        return icon;
    }

    /**
     * Header row holder whose title text is set by configureVHHeaderHolder.
     */
    private class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle;
        private VHHeader(View itemViewHeader) {
            super(itemViewHeader);
            headerTitle = itemViewHeader.findViewById(R.id.socialHeaderTitle);
        }
    }

    /**
     * Holds the icon, title and watch button looked up once when the row view is created.
     */
    private class VHItem extends RecyclerView.ViewHolder {
        NewsTextView iconTitle;
        ImageView icon;
        OpenSansButton rewardButton;

        private VHItem(View view) {
            super(view);
            icon = view.findViewById(R.id.rewardedVideoIcon);
            iconTitle = view.findViewById(R.id.rewardedVideoInfo);
            rewardButton = view.findViewById(R.id.rewardedVideoWatchButton);
        }
    }
}
