package com.prinovio;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.example.songtastedemo.MainActivity;
import com.example.songtastedemo.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test; mvn test does not run it). Robolectric plays Android:
 * the host's part is done by AppHost, then the launcher activity is started as a user starts it,
 * and what its home screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Start.class, "home"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void home() throws Exception {
		AppHost host = new AppHost();
		try {
			MainActivity main = host.start();
			System.out.println("Tabs:");
			for (int id : new int[] {R.id.tv_home, R.id.tv_mine1, R.id.tv_mine2, R.id.tv_mine3}) {
				System.out.println("  " + ((TextView) main.findViewById(id)).getText());
			}
			RecyclerView grid = AppHost.view(main, R.id.rv_type_list);
			RecyclerView.Adapter adapter = grid.getAdapter();
			System.out.println("Home (" + adapter.getItemCount() + " categories):");
			for (int i = 0; i < adapter.getItemCount(); i++) {
				RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
				adapter.bindViewHolder(holder, i);
				System.out.println("  " + ((TextView) holder.itemView).getText());
			}
		} finally {
			host.stop();
		}
	}
}
