/*
 * Decides whether custom pricing is restricted for the current user by combining this user's
 * configuration with the current account's company configuration.
 */
package app.sales;

import app.config.UserSession;
import app.main.MainActivity;
import app.model.config.PrintSettings;
import app.sales.query.UserConfigManager;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class PriceOption {
    public UUID id;
    public String name;
    // user_config of the XT_YH row (JSON), read by UserConfigManager
    public String userConfig;

    public PriceOption() {
        id = GuidHelper.emptyGuid();
        name = "";
        GuidHelper.emptyGuid();
    }

    // 根据用户配置判断是否限制；用户配置为 -1 时取公司档案的设置，找不到公司档案时视为限制
    public boolean isArchiveRequired() {
        PrintSettings userConfig = new UserConfigManager(this).queryUserConfig();
        StockPolicyParser currentStockPolicy = CompanyProfile.findById(UserSession.currentAccountId).getCompanyConfig();
        // The company config is checked before the user value, so a missing config yields true
        // even when the user value is 0.
        if (currentStockPolicy == null) {
            // The alert is skipped while another one is already showing, so repeated calls do not
            // stack messages.
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "未找到公司档案信息，请到后台【公司档案】-【系统设置】重新保存后下载数据");
            }
            return true;
        }
        int customPriceLimit = userConfig.customPriceLimit;
        boolean rtn;

        // Mapping: -1 follows the company's enabled flag, 0 means unrestricted, and any other
        // value, such as 1 or 2, means restricted.
        if (customPriceLimit == -1) { // -1 代表取公司档案的设置
            if (currentStockPolicy.enabled) {
                rtn = true; //   限制
            } else {
                rtn = false; //不限制
            }
        } else if (customPriceLimit == 0) {
            rtn = false; //不限制
        } else {
            rtn = true;  //   限制
        }
        return rtn;
    }
}
