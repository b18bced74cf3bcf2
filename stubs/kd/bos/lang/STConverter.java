/*
 * Stand-in for the host platform: converts simplified Chinese text to traditional Chinese, one
 * character at a time, through a table of the common characters whose traditional form differs
 * (characters with more than one traditional form by meaning take their most common one, and a few
 * such as 干, 复, 系, 里 and 表 are left as they are). Characters outside the table are kept.
 */
package kd.bos.lang;

import java.util.HashMap;
import java.util.Map;

public class STConverter {

    private static final String SIMPLIFIED = "万与专业丛东丝丢两严丧个丰临为丽举么义乌乐乔习乡书买乱争亏云亚产亩亲亿仅从仑仓仪们价众优会伞伟传伤伦"
            + "伪体佣侠侣侥侦侧侨俭债倾偿储儿兑党兰关兴养兽内冈册写军农冯决况冻净准凉减凑凤凭凯击凿划刘则刚创删别刹"
            + "刽剂剑剧劝办务动励劲劳势勋匀区医华协单卖卢卫却厂厅历压厌厕县参双发变叙叶号叹吓后吗启吴员呜咏哑响哗唤"
            + "啸喷团园围国图圆圣场坏块坚坛坝坟坠垄垒垦堕墙壮声壳处备够头夹夺奋奖妆妇妈娄娱婴孙学宁宝实宠审宪宫宽宾"
            + "对寻导寿将尔尘尝尽层属岁岂岗岛岭峡币帅师帐带帮广庄庆库应庙废开异弃张弥弯弹归当录彻径忆忧怀态怜总恋恶"
            + "恳悬惊惧惨惩惯愿懒戏战户扑执扩扫扬扰抚抛护报担拟拥拦择挂挡挤挥损换据掷揽搀摄摆摇撑敌数斋断无旧时旷昼"
            + "显晋晒晓暂术机杀杂权条来杨极构枪柜标栋栏树样档桥梦检楼横欢欧歼残毁毕气汇汉汤沟没泽洁洒浅测济浏浓涂润"
            + "涨渊渐温湾湿满滚滞灭灯灵灾炉点炼烁烂热焕爱爷牵犹状独狭狮猎献环现电画畅疗盐监盖盘着睁确码础硕礼祸离种"
            + "积称税稳穷窃竞笔筑签简类粮紧纠红约级纪纬纯纲纳纵纷纸纹线练组细织终经绍绑结绕绘给络绝统继绩续维综绿编"
            + "缓缘缩网罗罚职联聪肃肠肤胁胜脑脚脸腾舰艺节芦苏苹范荐荣药获营萧虑虚虫蚀补衬袭装见观规视览觉触计认让训"
            + "议记讲许论设访证评识诉词译试诗诚话询该详语误说请诸读课谁调谈谋谓谢谱贝负贡财责败货质贴购贯贵贷费贺资"
            + "赏赔赖赚赛赞赢赵趋跃践车轨转轮软轻载较辅辆辑输辞边达过运还这进远违连迟适选递逻遗邮邻郑酱释鉴针钟钢钥"
            + "钱铁铜银链销锁键错锻镇长门闪闭问闲间闷闹闻阀阅队阳阴阵阶际陆陈险隐难雾静页项顺须顾顿预领频题颜额风飞"
            + "饭饮馆马驱驶驻验骂鱼鸟鸡麦黄齐龄龙账听余几";

    private static final String TRADITIONAL = "萬與專業叢東絲丟兩嚴喪個豐臨為麗舉麼義烏樂喬習鄉書買亂爭虧雲亞產畝親億僅從侖倉儀們價眾優會傘偉傳傷倫"
            + "偽體傭俠侶僥偵側僑儉債傾償儲兒兌黨蘭關興養獸內岡冊寫軍農馮決況凍淨準涼減湊鳳憑凱擊鑿劃劉則剛創刪別剎"
            + "劊劑劍劇勸辦務動勵勁勞勢勳勻區醫華協單賣盧衛卻廠廳歷壓厭廁縣參雙發變敘葉號嘆嚇後嗎啟吳員嗚詠啞響嘩喚"
            + "嘯噴團園圍國圖圓聖場壞塊堅壇壩墳墜壟壘墾墮牆壯聲殼處備夠頭夾奪奮獎妝婦媽婁娛嬰孫學寧寶實寵審憲宮寬賓"
            + "對尋導壽將爾塵嘗盡層屬歲豈崗島嶺峽幣帥師帳帶幫廣莊慶庫應廟廢開異棄張彌彎彈歸當錄徹徑憶憂懷態憐總戀惡"
            + "懇懸驚懼慘懲慣願懶戲戰戶撲執擴掃揚擾撫拋護報擔擬擁攔擇掛擋擠揮損換據擲攬攙攝擺搖撐敵數齋斷無舊時曠晝"
            + "顯晉曬曉暫術機殺雜權條來楊極構槍櫃標棟欄樹樣檔橋夢檢樓橫歡歐殲殘毀畢氣匯漢湯溝沒澤潔灑淺測濟瀏濃塗潤"
            + "漲淵漸溫灣濕滿滾滯滅燈靈災爐點煉爍爛熱煥愛爺牽猶狀獨狹獅獵獻環現電畫暢療鹽監蓋盤著睜確碼礎碩禮禍離種"
            + "積稱稅穩窮竊競筆築簽簡類糧緊糾紅約級紀緯純綱納縱紛紙紋線練組細織終經紹綁結繞繪給絡絕統繼績續維綜綠編"
            + "緩緣縮網羅罰職聯聰肅腸膚脅勝腦腳臉騰艦藝節蘆蘇蘋範薦榮藥獲營蕭慮虛蟲蝕補襯襲裝見觀規視覽覺觸計認讓訓"
            + "議記講許論設訪證評識訴詞譯試詩誠話詢該詳語誤說請諸讀課誰調談謀謂謝譜貝負貢財責敗貨質貼購貫貴貸費賀資"
            + "賞賠賴賺賽贊贏趙趨躍踐車軌轉輪軟輕載較輔輛輯輸辭邊達過運還這進遠違連遲適選遞邏遺郵鄰鄭醬釋鑒針鐘鋼鑰"
            + "錢鐵銅銀鏈銷鎖鍵錯鍛鎮長門閃閉問閒間悶鬧聞閥閱隊陽陰陣階際陸陳險隱難霧靜頁項順須顧頓預領頻題顏額風飛"
            + "飯飲館馬驅駛駐驗罵魚鳥雞麥黃齊齡龍賬聽餘幾";

    private static final Map<Character, Character> TABLE = new HashMap<>();

    static {
        for (int i = 0; i < SIMPLIFIED.length(); i++) {
            TABLE.put(SIMPLIFIED.charAt(i), TRADITIONAL.charAt(i));
        }
    }

    public static String sc2tc(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(TABLE.getOrDefault(c, c));
        }
        return sb.toString();
    }
}
