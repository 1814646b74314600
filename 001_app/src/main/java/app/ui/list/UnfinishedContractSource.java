/*
 * Loads the still-open agreements of the selector's current customer that have a qualifying plan
 * row with syje above zero, and emits them as one list. The query runs on whichever thread
 * subscribes. Each cursor row becomes an Agreement through fillFromCursor, and the emitter then
 * receives onNext followed by onComplete.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import android.database.Cursor;

import app.util2.DbUtils;
import app.sales.Agreement;


import java.util.ArrayList;
import java.util.List;

// 未完成合同数据源。
public class UnfinishedContractSource implements
    ObservableOnSubscribe<List<Agreement>>
{
    public UnfinishedContractSource(SelectorView sc)
    {
        this.session = sc;
    }
    @Override
    public void subscribe(ObservableEmitter<List<Agreement>> observer)
    {
        // The id IN subquery lists each agreement once even when several plan rows qualify. Rows
        // must also have isExamine '1', sfzf '0', xysfwc '0' and the fixed hcdid value.
        Cursor c = DbUtils.rawQuery("select [id], [xybh], [xymc], [clcp], [khid], [sfxyjc], [zhjcsj], [xykssj], " +
			"[xyjssj], [xyje], [syje], [fhcs], [syfhcs], [khyj], [xysfwc], [xywcsj], [xywcr], [sfbhgdzc], " +
			"[sfzf], [xycjsj], [xyqdywyid], [sybid], [ywyid], [mobileid], [fhbz], [yhbz], [xtbz], [isexamine], " +
			"[shr], [shrq], xyqdr, skfs, skje, skfy, skfl, xjje, sfsc, ckid, xyqdrid, hcdid  " +
			"from xy_clxy  where id in (select a.id from xy_clxy a left join xy_fhjh b on a.id = b.xyid " +
			"where a.khid = ? and a.isExamine = '1' and a.sfzf = '0' and a.hcdid = '00000000-0000-0000-0000-000000000000' " +
			"and b.lx = '1' and b.syje > 0 ) and xysfwc = '0' ",
            new String[]{session.getKhda().id.toString()});

        // When no rows match, an empty list is still emitted before completion.
        final List<Agreement> lists = new ArrayList<>();
        while (c.moveToNext())
        {
            Agreement agm = new Agreement();
            agm.fillFromCursor(c);
            lists.add(agm);
        }
        c.close();
        ObservableEmitter emitter = observer;
        emitter.onNext(lists);
        emitter.onComplete();
    }
    public final SelectorView session;
}
