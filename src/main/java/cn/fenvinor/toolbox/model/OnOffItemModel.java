package cn.fenvinor.toolbox.model;

/**
 * One screen-on range: the screen is on from startTime to endTime, each "HH:mm:ss".
 */
public class OnOffItemModel {

    //开屏时间
    private String startTime;
    //关屏时间
    private String endTime;

    public OnOffItemModel(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
