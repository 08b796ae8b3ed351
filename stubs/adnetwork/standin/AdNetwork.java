/*
 * Every answer is posted to the main looper, so no listener hears anything until that thread runs.
 * A show removes the loaded ad, so showing the same placement again reports an error until it is
 * loaded again.
 */
package standin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: a plain ad network that takes the place of the partner networks' own SDKs, which
 * can't be had here. Each partner proxy drives one instance, named after its partner. It starts with
 * the partner placements of the app, loads an ad for one of them (a solid view that shows the
 * network's name, for banners), shows it (shown, impression, the reward for a rewarded ad, close)
 * and reports a tap on a banner as a click. Like a real SDK it answers on the main thread.
 */
public class AdNetwork {

    public static final String VERSION = "1.0.0";

    /**
     * The answers of a load (onLoaded, onClicked) or of a show (the others).
     */
    public interface AdListener {
        default void onLoaded(@Nullable View view, @Nullable String error) {
        }

        default void onClicked() {
        }

        default void onShown(@Nullable String error) {
        }

        default void onImpression() {
        }

        default void onRewarded() {
        }

        default void onClosed() {
        }
    }

    public interface StartListener {
        void onStarted(@Nullable String error);
    }

    @NonNull
    public final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> placements = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> privacy = new ConcurrentHashMap<>();
    // The ad type of each loaded ad, by placement
    private final Map<String, Integer> loaded = new ConcurrentHashMap<>();
    @Nullable
    private Context context;

    public AdNetwork(@NonNull String name) {
        this.name = name;
    }

    public void setPrivacy(@NonNull String setting, @NonNull Object value) {
        privacy.put(setting, value);
    }

    public void start(@NonNull Context context, @NonNull Collection<String> placements, @NonNull StartListener listener) {
        this.context = context;
        this.placements.addAll(placements);
        mainHandler.post(() -> listener.onStarted(null));
    }

    /**
     * A token that a bidder sends with a bid request; a new one each time.
     */
    @NonNull
    public String getBidToken() {
        return name + "-" + UUID.randomUUID();
    }

    public void load(@Nullable String placement, int adType, @NonNull AdListener listener) {
        mainHandler.post(() -> {
            if (context == null) {
                listener.onLoaded(null, name + " is not started");
            } else if (placement == null || !placements.contains(placement)) {
                listener.onLoaded(null, name + " has no placement '" + placement + "'");
            } else {
                loaded.put(placement, adType);
                listener.onLoaded(adType == 2 ? bannerView(context, listener) : null, null);
            }
        });
    }

    public boolean isLoaded(@Nullable String placement) {
        return placement != null && loaded.containsKey(placement);
    }

    public void show(@Nullable String placement, @NonNull AdListener listener) {
        mainHandler.post(() -> {
            Integer adType = placement == null ? null : loaded.remove(placement);
            if (adType == null) {
                listener.onShown(name + " has no ad loaded for '" + placement + "'");
                return;
            }
            listener.onShown(null);
            listener.onImpression();
            if (adType == 1) {
                listener.onRewarded();
            }
            listener.onClosed();
        });
    }

    @NonNull
    private View bannerView(@NonNull Context context, @NonNull AdListener listener) {
        TextView view = new TextView(context);
        view.setText(name);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // A dark colour of its own for each network, under white text
        view.setBackgroundColor(Color.rgb(name.hashCode() & 0x7F, (name.hashCode() >> 8) & 0x7F, 0x60));
        view.setOnClickListener(clicked -> listener.onClicked());
        return view;
    }
}
