/* Stand-in for the host platform: the internationalisation service; the enabled languages are zh_CN and en_US. */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class InteServiceImpl implements IInteService {

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang("zh_CN", "简体中文"));
        langs.add(new EnabledLang("en_US", "English"));
        return langs;
    }
}
