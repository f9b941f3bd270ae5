package cn.fenvinor.toolbox.model;

/**
 * Payment reminder settings read from PushAccount.json: on/off and the deadline "yyyy-MM-dd".
 */
public class PushAccountModel {
    private boolean open;
    private String deadTime;

    public boolean isOpen() {
        return open;
    }

    public String getDeadTime() {
        return deadTime;
    }

    /**
     * The deadline as {year, month, day}; zeros where it is missing or not a number.
     */
    public int[] getDeadTimeValues() {
        int[] values = new int[3];
        if (deadTime == null) return values;
        String[] parts = deadTime.trim().split("-");
        for (int i = 0; i < values.length && i < parts.length; i++) {
            try {
                values[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }
}
