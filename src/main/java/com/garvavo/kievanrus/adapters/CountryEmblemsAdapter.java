/*
 * Shows a row of country emblems and turns a tap on an emblem into a game event chosen by who
 * holds that country. Each item is a bare ImageView built in code, so the ViewHolder has no child
 * views, and binding sets the bitmap, a square size and the click handler. The handler asks
 * AnnexationController first and PlayerCountry second, and three of its four branches close
 * CountryInfoAllDialog before sending their event through GameEngineController.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.List;

public class CountryEmblemsAdapter extends RecyclerView.Adapter<CountryEmblemsAdapter.ViewHolder> {

    /**
     * Country ids, one per emblem; the list is held by reference and read again inside each click
     * handler.
     */
    private List<Integer> countries;
    private Context context;

    public CountryEmblemsAdapter(Context context, List<Integer> countries) {
        this.context = context;
        this.countries = countries;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout is inflated, which is why onBindViewHolder can cast holder.itemView straight
        // to ImageView.
        ImageView imageView = new ImageView(context);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ImageView imageView = (ImageView) holder.itemView;
        imageView.setImageBitmap(ResByName.countryEmblemById(countries.get(position)));

        // getDimension returns pixels as a float and the cast drops the fraction; the same value
        // is used for width and height, so every emblem is square.
        int size = (int) context.getResources().getDimension(R.dimen.font_large);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

        imageView.setOnClickListener(v -> {
            int countryId = countries.get(position);
            // A non-null result means the country is annexed, and its owner then decides the
            // branch instead of the raw id.
            AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
            if (annexedCountry != null) {
                if (annexedCountry.getAnnexedById() == PlayerCountry.getInstance().getId()) {
                    UpdatesListener.close(CountryInfoAllDialog.class);
                    GameEngineController.onEvent(EventType.ANNEXED_COUNTRY, new BundleUtil().id(countryId).get());
                } else {
                    // Annexed by another country: only an info message is shown, and
                    // CountryInfoAllDialog is left open.
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().res(R.drawable.bg_diplomat)
                        .mes(R.string.trade_annexed_country_name).get());
                }
            } else {
                if (countryId == PlayerCountry.getInstance().getId()) {
                    UpdatesListener.close(CountryInfoAllDialog.class);
                    GameEngineController.onEvent(EventType.PLAYER_COUNTRY_INFO, null);
                } else {
                    // A country that is neither annexed nor the player's is sent by id to be shown
                    // on the map.
                    UpdatesListener.close(CountryInfoAllDialog.class);
                    GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, new BundleUtil()
                        .id(countries.get(position))
                        .exit()
                        .get());
                }
            }
        });

        imageView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
