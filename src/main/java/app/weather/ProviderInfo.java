package app.weather;

import android.content.Context;

import com.zalrevio.StringIds;

/**
 * Describes one weather provider: its display label, its capability flags derived from the numeric
 * id, and the values passed in by the caller. Ids not listed in the constructor keep every flag
 * false, mode 1 and maxCount 0.
 */
public class ProviderInfo {
    private String[] names;
    private int level;
    private long createdAt;
    private long startTime;
    private long endTime;
    private int maxCount;
    private String title;
    private String subtitle;
    private String[] symbols;
    private String[] shortNames;
    private String[] tags;
    private int[] codes;
    private String label;
    private int mode = 1;
    private boolean visible, enabled, authRequired, keyRequired, offline, premium, free, trial;

    public ProviderInfo(Context context, int id, String packageName, String componentName, long startTime, long endTime,
            boolean enabled, boolean visible, int level, String[] names, String[] shortNames, String[] tags,
            String[] symbols, int[] codes) {

        // Resolved before the switch so an unknown id still gets its label looked up; a missing
        // resource makes resolveLabel throw rather than return null.
        this.label = this.resolveLabel(context, id);
        // Ids that share a case share one flag set. For example, ids 7 and 12 both give offline,
        // premium, keyRequired, authRequired, mode 4 and maxCount 2.
        switch (id) {
            case 4:
                this.authRequired = true;
                this.mode = 3;
                this.keyRequired = true;
                break;
            case 2:
                this.free = true;
                this.authRequired = true;
                this.mode = 1;
                break;
            case 3:
                this.free = true;
                this.authRequired = true;
                this.mode = 2;
                break;
            case 7:
            case 12:
                this.offline = true;
                this.premium = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 2;
                break;
            case 20:
            case 23:
            case 26:
            case 27:
            case 31:
            case 32:
                this.trial = true;
                this.offline = true;
                this.premium = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 2;
                break;
            case 5:
            case 6:
            case 9:
            case 41:
                this.offline = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 2;
                break;
            case 21:
            case 28:
            case 29:
            case 33:
            case 34:
                this.trial = true;
                this.premium = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                break;
            case 22:
            case 25:
            case 30:
            case 11:
                this.trial = true;
                this.offline = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 4;
                break;
            case 8:
            case 13:
            case 44:
            case 45:
            case 49:
            case 50:
                this.premium = true;
                this.authRequired = true;
                this.mode = 4;
                this.keyRequired = true;
                break;
            case 24:
            case 40:
            case 46:
                this.offline = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 1;
                break;
            case 10:
                this.offline = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 4;
                break;
            case 14:
                this.trial = true;
                this.premium = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
            case 15:
                this.keyRequired = true;
                break;
            // Id 1 is the only case that sets free without authRequired, and it leaves mode at its
            // default of 1.
            case 1:
                this.free = true;
                break;
            case 42:
            case 43:
            case 47:
            case 48:
                this.offline = true;
                this.premium = true;
                this.keyRequired = true;
                this.authRequired = true;
                this.mode = 4;
                this.maxCount = 2;
                break;
            // Unlisted ids keep the field defaults: mode 1, maxCount 0 and all flags false.
            default:
                break;
        }

        this.title = packageName;
        this.subtitle = componentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
        this.visible = visible;
        this.level = level;
        this.names = names;
        this.shortNames = shortNames;
        this.tags = tags;
        this.symbols = symbols;
        this.codes = codes;
        // Records the construction time in epoch milliseconds, not the provider's startTime.
        this.createdAt = System.currentTimeMillis();
    }


    // Labels are looked up as string resources named "yn<id>".
    private String resolveLabel(Context context, int id) {
        // Id 0 yields an empty label without a resource lookup, and id -1 uses the shared default
        // label. For example, id 7 looks up the string resource "yn7".
        if (id == 0) {
            return "";
        } else if (id == -1) {
            return context.getString(StringIds.defaultLabel);
        }else {
            String ynRes = "yn" + id;
            // getIdentifier returns 0 when no resource has that name, and getString(0) then throws
            // Resources.NotFoundException.
            return context.getString(context.getResources().getIdentifier(ynRes, "string", context.getPackageName()));
        }
    }


    public int getMode() {
        return this.mode;
    }

    public String[] getSymbols() {
        return this.symbols;
    }

    public String[] getNames() {
        return this.names;
    }

    public int getLevel() {
        return this.level;
    }

    public int[] getCodes() {
        return this.codes;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getTitle() {
        return this.title;
    }

    public String[] getShortNames() {
        return this.shortNames;
    }

    public String[] getTags() {
        return this.tags;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isAuthRequired() {
        return this.authRequired;
    }

    public boolean isKeyRequired() {
        return this.keyRequired;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public boolean isPremium() {
        return this.premium;
    }

    public boolean isFree() {
        return this.free;
    }

    public boolean isTrial() {
        return this.trial;
    }
}
