/*
 * Shows promotion cards, each with a title, a description and an action button that opens the
 * promotion's link in whichever app handles it. Each card's background is a diagonal gradient
 * between the promotion's two color strings, with 16 dp corners. When either color fails to parse,
 * the card falls back to a plain indigo background. The context given at construction is used for
 * inflating, for resources and for starting the link intent.
 */
package in.pelverix.ui.main.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import in.pelverix.R;
import in.pelverix.data.models.Promotion;

import java.util.List;

public class PromotionsAdapter extends RecyclerView.Adapter<PromotionsAdapter.PromotionViewHolder> {

    private final Context context;
    private final List<Promotion> promotions;

    public PromotionsAdapter(Context context, List<Promotion> promotions) {
        this.context = context;
        this.promotions = promotions;
    }

    @NonNull
    @Override
    public PromotionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_promotion, parent, false);
        return new PromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromotionViewHolder holder, int position) {
        Promotion promo = promotions.get(position);

        holder.tvTitle.setText(promo.getTitle());
        holder.tvDesc.setText(promo.getDescription());
        holder.btnAction.setText(promo.getButtonText());

        // Parse hex color strings for the background
        try {
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", and any exception
            // from either string lands in the catch below.
            int colorStart = Color.parseColor(promo.getBgColorFrom());
            int colorEnd = Color.parseColor(promo.getBgColorTo());
            
            // Create Diagonal Gradient Background
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, new int[]{colorStart, colorEnd});
            // 16 dp corners, converted to pixels for the current screen density.
            gd.setCornerRadius(dpToPx(16));
            holder.cardView.setBackground(gd);

            // Button text takes the gradient's end color
             holder.btnAction.setTextColor(colorEnd);
            
        } catch (Exception e) {
            // Fallback if invalid color string
            holder.cardView.setCardBackgroundColor(context.getColor(R.color.indigo_500));
        }

        // Click Listener
        holder.btnAction.setOnClickListener(v -> {
            // A null or empty link makes the button do nothing.
            if (promo.getLink() != null && !promo.getLink().isEmpty()) {
                try {
                    // ACTION_VIEW lets the system pick the app for the URI; if starting it fails,
                    // the error is only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getLink()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    private int dpToPx(int dp) {
        // The cast truncates toward zero: 16 dp at density 2.2 is 35.2, so the result is 35 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    static class PromotionViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvTitle, tvDesc, tvTag;
        MaterialButton btnAction;

        public PromotionViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_promotion);
            tvTitle = itemView.findViewById(R.id.promo_title);
            tvDesc = itemView.findViewById(R.id.promo_desc);
            tvTag = itemView.findViewById(R.id.promo_tag);
            btnAction = itemView.findViewById(R.id.promo_btn);
        }
    }
}
