package ru.calbeto.taxi.driver;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsFromResInflate() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_item_command, null);
        assertNotNull(row.findViewById(R.id.id_lim_text));
    }
}
