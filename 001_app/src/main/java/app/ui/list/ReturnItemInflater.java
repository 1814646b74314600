package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ReturnItemInflater extends DeliveryOrderView implements a, b {  public boolean inflated = false;
    public final c_2 injector = new c_2();

    public ReturnItemInflater(Context context) {
        super(context);
        // Registers this view with its own notifier, then restores the previous one
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }


    @Override
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void a(a finder) {
        titleText = finder.b(R.id.lblHH);
        nameText = finder.b(R.id.lblKHMC);
        addressText = finder.b(R.id.lblKHDZ);
        contactText = finder.b(R.id.lblLXR);
        phoneText = finder.b(R.id.lblDH);
        dateText = finder.b(R.id.ddrq);
        distanceText = finder.b(R.id.lbljl);
        selectedLayout = finder.b(R.id.ll_menu);
        colorLayout = finder.b(R.id.ll_main);

        navButton = finder.b(R.id.btn_zrps);
        shipButton = finder.b(R.id.btn_qxps);
        cancelButton = finder.b(R.id.btn_ps);
        phoneLayout = finder.b(R.id.ll_lxr_dh);
        final View onClick = finder.b(R.id.btn_dh);
        final View onClick2 = finder.b(R.id.btn_dhlx);


        if(navButton !=null) {
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(cancelButton !=null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(shipButton !=null) {
            shipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(onClick !=null) {
            onClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(onClick2 !=null) {
            onClick2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(),R.layout.list_item_distribution_task, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
