package com.WelleLia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialCenterActivityTest {
    String base;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
    }

    private TutorialCenterActivity open() throws Exception {
        TutorialCenterActivity a = Robolectric.buildActivity(TutorialCenterActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        TestServer.await(() -> list.getAdapter().getItemCount() > 0 || a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        return a;
    }

    private static List<String> pager(TutorialCenterActivity a) {
        LinearLayout pages = a.findViewById(R.id.layoutPages);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) out.add(((TextView) pages.getChildAt(i)).getText().toString());
        return out;
    }

    private static void search(TutorialCenterActivity a, String q) throws Exception {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        int before = list.getAdapter().getItemCount();
        ((EditText) a.findViewById(R.id.etSearch)).setText(q);
        a.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() != before || a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listsTheFirstPageAndAPageButtonLoadsItsPage() throws Exception {
        TutorialCenterActivity a = open();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("1", "2"), pager(a));
        ((LinearLayout) a.findViewById(R.id.layoutPages)).getChildAt(1).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("向量运算"), TestServer.texts(list).subList(2, 3));
    }

    @Test
    public void searchNarrowsShowsEmptyAndClearsAgain() throws Exception {
        TutorialCenterActivity a = open();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        search(a, "变量");
        assertEquals(Arrays.asList("变量", "在芯片之间保存数值"), TestServer.texts(list));
        search(a, "没有这个");
        assertEquals("暂无教程", ((TextView) a.findViewById(R.id.tvEmptyText)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btnReload).getVisibility());
        search(a, "");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void tappedRowOpensItsDetailWithTheContent() throws Exception {
        TutorialCenterActivity a = open();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(TutorialDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("id", 0));
        TutorialDetailActivity d = Robolectric.buildActivity(TutorialDetailActivity.class, intent).setup().get();
        TextView title = d.findViewById(R.id.tvTitle), content = d.findViewById(R.id.tvContent);
        assertEquals("输入与输出", title.getText().toString());
        TestServer.await(() -> content.getText().length() > 0);
        assertEquals("Input 节点从机械接收数值。\nOutput 节点把结果送回机械。", content.getText().toString().trim());

        TutorialDetailActivity missing = Robolectric.buildActivity(TutorialDetailActivity.class,
                new Intent(intent).putExtra("id", 99)).setup().get();
        TextView missingContent = missing.findViewById(R.id.tvContent);
        TestServer.await(() -> missingContent.getText().length() > 0);
        assertEquals("无法加载教程内容", missingContent.getText().toString());
    }

    @Test
    public void unreachableServerShowsErrorAndReloadRetries() throws Exception {
        TutorialCenterActivity a;
        System.setProperty("msut.base", "http://127.0.0.1:1");
        try {
            a = open();
        } finally {
            System.setProperty("msut.base", base);
        }
        assertEquals("无法加载教程列表", ((TextView) a.findViewById(R.id.tvEmptyText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnReload).getVisibility());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        a.findViewById(R.id.btnReload).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void pagerShowsFirstLastAndDotsAroundAFivePageWindow() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("WelleLiaPrefs", 0)
                .edit().putInt("tutorial_page_size", 1).commit();
        TutorialCenterActivity a = open();
        assertEquals(Arrays.asList("1", "2", "3", "...", "12"), pager(a));
        clickPage(a, "3");
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "...", "12"), pager(a));
        clickPage(a, "5");
        assertEquals(Arrays.asList("1", "...", "3", "4", "5", "6", "7", "...", "12"), pager(a));
        clickPage(a, "12");
        assertEquals(Arrays.asList("1", "...", "10", "11", "12"), pager(a));
        clickPage(a, "10");
        assertEquals(Arrays.asList("1", "...", "8", "9", "10", "11", "12"), pager(a));
    }

    private static void clickPage(TutorialCenterActivity a, String page) throws Exception {
        LinearLayout pages = a.findViewById(R.id.layoutPages);
        pages.getChildAt(pager(a).indexOf(page)).performClick();
        TestServer.await(() -> pager(a).contains(page) && pages.getChildAt(pager(a).indexOf(page)) instanceof TextView
                && ((TextView) pages.getChildAt(pager(a).indexOf(page))).getCurrentTextColor() == 0xFFFFFFFF);
    }
}
