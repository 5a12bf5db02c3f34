package com.garvavo.kievanrus;

import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Annexation: a country annexed by the player hands over its buildings, with those of the
 * provinces it holds (its own class: the game's singletons outlive a test in the same JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class AnnexationTest {

    /**
     * A country that holds a province of its own is annexed by the player: the player gains the
     * buildings handed over with the country and with its province.
     */
    @Test
    public void annexingACountryAlsoHandsOverItsProvincesBuildings() throws Exception {
        Launcher.startWithoutTutorial();
        AnnexationController annexation = AnnexationController.getInstance();
        List<Country> countries = CountriesController.getInstance().getNonBarbarianCountries();
        Country holder = countries.get(0), province = countries.get(1);
        annexation.annex(province.getId(), holder.getId(), province.getName());
        Map<FossilBuildingType, Integer> provinceMines = annexation.getAnnexedCountryById(province.getId()).getFossilBuildings();

        Map<FossilBuildingType, Long> before = new HashMap<>();
        for (FossilBuildingType type : FossilBuildingType.values()) {
            before.put(type, PlayerCountry.getInstance().getFossilBuildingByType(type).getAmount());
        }
        annexation.annexCountry(holder, -1, -1);
        Launcher.idle(500);
        AnnexedCountry annexed = annexation.getAnnexedCountryById(holder.getId());
        assertEquals(PlayerCountry.getInstance().getId(), annexation.getAnnexedCountryById(province.getId()).getAnnexedById());
        for (FossilBuildingType type : FossilBuildingType.values()) {
            long handed = count(annexed.getFossilBuildings().get(type)) + count(provinceMines.get(type));
            assertEquals(type.toString(), before.get(type) + handed,
                    PlayerCountry.getInstance().getFossilBuildingByType(type).getAmount());
        }
    }

    private static long count(Integer amount) {
        return amount == null ? 0 : amount;
    }
}
