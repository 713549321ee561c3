package app.weather;

import android.content.Context;

import com.zalrevio.StringIds;

/**
 * The weather that a provider hands to the launcher: the condition text and the scene flags derived
 * from the numeric condition code, and the values passed in by the caller. Codes not listed in the
 * constructor keep every flag false, cloudiness 1 and shower 0.
 */
public class WeatherData {
    private String[] dates;
    private int moonPhase;
    private long createdAt;
    private long sunrise;
    private long sunset;
    private int shower;
    private String temperature;
    private String tomorrowTemperature;
    private String[] conditions;
    private String[] temperaturesDay;
    private String[] temperaturesNight;
    private int[] pictureCodes;
    private String condition;
    /**
     * Starts at 1 so that code 1 and unlisted codes report the lightest cover. Every case assigns
     * a value from 1 to 4.
     */
    private int cloudiness = 1;
    private boolean polarNight, polarDay, cloudsVisible, fogVisible, rainVisible, snowVisible, sunVisible, thunderVisible;

    public WeatherData(Context context, int conditionCode, String temperature, String tomorrowTemperature, long sunrise, long sunset,
            boolean polarDay, boolean polarNight, int moonPhase, String[] dates, String[] temperaturesDay, String[] temperaturesNight,
            String[] conditions, int[] pictureCodes) {

        // Resolved before the switch so an unknown code still gets its condition looked up; a missing
        // resource makes resolveCondition throw rather than return null.
        this.condition = this.resolveCondition(context, conditionCode);
        // Codes that share a case share one flag set. For example, codes 7 and 12 both give rain,
        // snow, fog, clouds, cloudiness 4 and shower 2.
        switch (conditionCode) {
            // Fog with cloudiness 3 and no sun. Codes 2 and 3 instead pair the sun with cloudiness
            // 1 and 2.
            case 4:
                this.cloudsVisible = true;
                this.cloudiness = 3;
                this.fogVisible = true;
                break;
            case 2:
                this.sunVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 1;
                break;
            case 3:
                this.sunVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 2;
                break;
            case 7:
            case 12:
                this.rainVisible = true;
                this.snowVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 2;
                break;
            case 20:
            case 23:
            case 26:
            case 27:
            case 31:
            case 32:
                this.thunderVisible = true;
                this.rainVisible = true;
                this.snowVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 2;
                break;
            case 5:
            case 6:
            case 9:
            case 41:
                this.rainVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 2;
                break;
            // Thunder and snow without rain, so shower stays 0 even though cloudiness is 4.
            case 21:
            case 28:
            case 29:
            case 33:
            case 34:
                this.thunderVisible = true;
                this.snowVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                break;
            // These codes and code 10 are the only ones with shower 4. The other rain cases use 1
            // or 2.
            case 22:
            case 25:
            case 30:
            case 11:
                this.thunderVisible = true;
                this.rainVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 4;
                break;
            // Snow without rain, so shower stays 0.
            case 8:
            case 13:
            case 44:
            case 45:
            case 49:
            case 50:
                this.snowVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.fogVisible = true;
                break;
            // The lightest rain: shower 1.
            case 24:
            case 40:
            case 46:
                this.rainVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 1;
                break;
            case 10:
                this.rainVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 4;
                break;
            case 14:
                this.thunderVisible = true;
                this.snowVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
            case 15:
                this.fogVisible = true;
                break;
            // Code 1 is the only case that sets sunVisible without cloudsVisible, and it leaves cloudiness
            // at its default of 1.
            case 1:
                this.sunVisible = true;
                break;
            case 42:
            case 43:
            case 47:
            case 48:
                this.rainVisible = true;
                this.snowVisible = true;
                this.fogVisible = true;
                this.cloudsVisible = true;
                this.cloudiness = 4;
                this.shower = 2;
                break;
            // Unlisted codes keep the field defaults: cloudiness 1, shower 0 and all flags false.
            default:
                break;
        }

        // The arrays are stored as the same instances the caller passed. Later changes to them
        // show through the getters.
        this.temperature = temperature;
        this.tomorrowTemperature = tomorrowTemperature;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.polarDay = polarDay;
        this.polarNight = polarNight;
        this.moonPhase = moonPhase;
        this.dates = dates;
        this.temperaturesDay = temperaturesDay;
        this.temperaturesNight = temperaturesNight;
        this.conditions = conditions;
        this.pictureCodes = pictureCodes;
        // Records the construction time in epoch milliseconds, not the sunrise.
        this.createdAt = System.currentTimeMillis();
    }


    // Conditions are looked up as string resources named "yn<conditionCode>".
    private String resolveCondition(Context context, int conditionCode) {
        // Code 0 yields an empty condition without a resource lookup, and code -1 uses the shared
        // default label. For example, code 7 looks up the string resource "yn7".
        if (conditionCode == 0) {
            return "";
        } else if (conditionCode == -1) {
            return context.getString(StringIds.defaultLabel);
        }else {
            String ynRes = "yn" + conditionCode;
            // getIdentifier returns 0 when no resource has that name, and getString(0) then throws
            // Resources.NotFoundException.
            return context.getString(context.getResources().getIdentifier(ynRes, "string", context.getPackageName()));
        }
    }


    /**
     * Always 1 to 4, because the default is 1 and every case assigns a value in that range.
     */
    public int getCloudiness() {
        return this.cloudiness;
    }

    /**
     * Returns the caller's array itself, not a copy. The same holds for the other array getters.
     */
    public String[] getConditions() {
        return this.conditions;
    }

    public String[] getDates() {
        return this.dates;
    }

    public int getMoonPhase() {
        return this.moonPhase;
    }

    public int[] getPictureCodes() {
        return this.pictureCodes;
    }

    /**
     * Always 0, 1, 2 or 4, and 0 for every code that leaves rain off.
     */
    public int getShower() {
        return this.shower;
    }

    public long getSunrise() {
        return this.sunrise;
    }

    public long getSunset() {
        return this.sunset;
    }

    public String getTemperature() {
        return this.temperature;
    }

    public String[] getTemperaturesDay() {
        return this.temperaturesDay;
    }

    public String[] getTemperaturesNight() {
        return this.temperaturesNight;
    }

    public String getTomorrowTemperature() {
        return this.tomorrowTemperature;
    }

    public String getCondition() {
        return this.condition;
    }

    public boolean isCloudsVisible() {
        return this.cloudsVisible;
    }

    public boolean isFogVisible() {
        return this.fogVisible;
    }

    /**
     * Passed in by the caller, not derived from the condition code, and likewise for polar night.
     */
    public boolean isPolarDay() {
        return this.polarDay;
    }

    public boolean isPolarNight() {
        return this.polarNight;
    }

    public boolean isRainVisible() {
        return this.rainVisible;
    }

    public boolean isSnowVisible() {
        return this.snowVisible;
    }

    public boolean isSunVisible() {
        return this.sunVisible;
    }

    public boolean isThunderVisible() {
        return this.thunderVisible;
    }
}
