/*
 * Resolves color state lists and drawables by resource id for a Context. From API 23 color lookups
 * go straight to the framework. On older releases loadColorStateList checks a per-Context cache,
 * then inflates the XML itself and caches the result with the configuration current at that
 * moment, and finally falls back to ContextCompat. All cache reads and writes share one lock, and
 * an entry cached under a different configuration is dropped the next time it is read.
 */
package colorcompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorResources {

    /**
     * One reusable TypedValue per thread, so isColorResource avoids an allocation per call without
     * sharing a mutable object across threads.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let an otherwise unreferenced Context be collected along with its cached lists;
     * each value maps a resource id to its entry.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap<>(0);
    /**
     * Guards colorCache and the SparseArrays inside it, neither of which synchronizes on its own.
     */
    private static final Object cacheLock = new Object();

    /**
     * Pairs an inflated list with the Configuration the Context reported when it was cached, so a
     * later read can tell whether the list still applies.
     */
    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(final ColorStateList colorStateList, final Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    private static void cacheColorStateList(final Context context, final int resId,
                                            final ColorStateList csl) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<ColorResources.CacheEntry>();
                colorCache.put(context, entries);
            }
            // append stores a new id or replaces an existing one, so inflating the same id twice
            // keeps only the latest list.
            entries.append(resId, new ColorResources.CacheEntry(csl, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(final Context context, final int resId) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // If the configurations are equal, the cached list is reused. After a change
                    // such as a rotation they differ, so the entry is removed and the method
                    // returns null, and the caller inflates again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }

                    // Else, our entry is out of date, so remove it
                    entries.remove(resId);
                }
            }
        }
        return null;
    }

    public static ColorStateList loadColorStateList(final Context context, final int resId) {
        // The framework call also applies the context theme, so the cache below is used only below
        // API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        // Now lets check our dynamic ColorStateList cache
        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) {
            // If we have a cached ColorStateList, return it
            return csl;
        }

        // Inflation returns null for plain color values and for failed parses, so only a real XML
        // list is cached.
        csl = ColorResources.inflateColorStateList(context, resId);
        if (csl != null) {
            // If we inflated a ColorStateList, add it to the cache and return it
            cacheColorStateList(context, resId, csl);
            return csl;
        }

        // Last, we need to return the legacy version
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable loadDrawable(final Context context, final int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    /**
     * Inflates a ColorStateList from an XML color resource. Returns null if the resource is a plain
     * color value or if inflating fails.
     */
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A literal color has no XML to parse, so null sends it on to the ContextCompat fallback.
        if (isColorResource(context, resId)) {
            return null;
        }

        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
        } finally {
            // Closed in finally, so the parser is released whether inflation succeeds or throws.
            parser.close();
        }
        return null;
    }

    private static boolean isColorResource(final Context context, int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();
        // With resolveRefs set to true, references are followed to the final value, so an alias
        // that points to a literal color still counts as a color.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

}
