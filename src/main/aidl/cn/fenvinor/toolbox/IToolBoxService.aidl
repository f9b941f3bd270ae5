// The API that other apps on the board bind to (ToolBoxServiceImpl).
package cn.fenvinor.toolbox;

interface IToolBoxService {
    int getApiVersion();
    int setConfig(String key, String json);
    String getConfig(String key);
}
