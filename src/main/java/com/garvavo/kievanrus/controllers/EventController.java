/*
 * Drives the game's random daily events from one persisted Events record of counters and
 * cooldowns. As an observer of day changes, it counts cooldowns down, clears yearly counters when
 * the game date reaches month 0, day 1, and then rolls dice for each kind of event. Each roller
 * checks its own cooldown and yearly cap, draws from RandomHelper, and on a hit either passes the
 * work to another controller (meetings, invasions, trade, diplomacy, bandits, newspaper) or builds
 * a player message itself. Counters and cooldowns move only after a hit, and for many rollers only
 * when the delegate reports success. The single instance loads its record from EventRepository
 * when it is first created.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EpidemyType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.messages.BuyWarMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.RiotMessage;
import com.garvavo.kievanrus.messages.RulersDayMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Events;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.EventRepository;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton day observer; all of its state lives in events, so a new instance created after reset
 * starts from whatever the repository holds.
 */
public class EventController implements GameControllerObserver {

    /**
     * Created lazily by getInstance; reset sets it back to null, so the next getInstance runs the
     * constructor again and reloads the record from the repository.
     */
    private static EventController ourInstance = null;
    /**
     * Counters and cooldowns shared by every roller below; dayChangedEvent ticks and resets them
     * before each roll.
     */
    private Events events;

    public static EventController getInstance() {
        if (ourInstance == null) {
            ourInstance = new EventController();
        }

        return ourInstance;
    }

    /**
     * Only drops the static reference; nothing is written to the repository here.
     */
    public void reset(){
        ourInstance = null;
    }

    /**
     * Loads the stored record; when load returns null, a fresh record is built with the listed
     * counters and cooldowns at zero and saved, so later loads find it.
     */
    private EventController() {
        events = new EventRepository().load();

        if (events == null) {
            events = new Events();
            events.setTradeOffers(0);
            events.setTradeOffersCooldown(0);
            events.setForeignWars(0);
            events.setForeignWarsCooldown(0);
            events.setAttacks(0);
            events.setAttacksCooldown(0);
            events.setMinRelationAttacks(0);
            events.setMinRelationAttacksCooldown(0);
            events.setNoAnnexedAttacks(0);
            events.setNoAnnexedAttacksCooldown(0);
            events.setHelpOffers(0);
            events.setHelpOffersCooldown(0);
            events.setFinancialRequests(0);
            events.setResourcesRequests(0);
            events.setHelpFromBotAmount(0);
            events.setEventOffers(0);
            events.setEventOffersCooldown(0);
            events.setMeetingOffers(0);
            events.setMeetingOffersCooldown(0);
            events.setPeaceTreatyOffers(0);
            events.setPeaceTreatyOffersCooldown(0);
            events.setEpidemiesUnknown(0);
            events.setEpidemiesUnknownCooldown(0);
            events.setEpidemiesCampFever(0);
            events.setEpidemiesCampFeverCooldown(0);
            events.setEpidemiesPlague(0);
            events.setEpidemiesPlagueCooldown(0);
            events.setEpidemiesTuberculosis(0);
            events.setEpidemiesTuberculosisCooldown(0);
            events.setEpidemiesMalaria(0);
            events.setEpidemiesMalariaCooldown(0);
            events.setRulerDays(0);
            events.setRulerDaysCooldown(0);
            events.setForeignQueries(0);
            events.setForeignQueriesCooldown(0);
            events.setTradeAgreementOffers(0);
            events.setTradeAgreementOffersCooldown(0);

            events.setParleySuccess(0);

            // Bandit cooldowns start positive, so the first bandits appear only after these many
            // days: 730 for near pirates, 180 for far pirates and 365 each for the fraternity and
            // for robbers; separatism may fire from the first day.
            events.setPiratesNearPlayerCoolDown(365 * 2);
            events.setPiratesFarFromPlayerCoolDown(180);
            events.setPirateFraternityCoolDown(365);
            events.setRobbersCoolDown(365);
            events.setSeparatismCoolDown(0);

            new EventRepository().save(events);
        }
    }

    public Events getEvents() {
        return events;
    }

    /**
     * Replaces the record in memory only; it is not persisted here.
     */
    public void setEvents(Events events) {
        this.events = events;
    }

    /**
     * Meeting proposal roller whose yearly cap also serves as the divisor. Without the
     * DIPLOMACY_THREE research the cap is 5, the draw runs 1..60 and a hit sets a 13-day cooldown
     * (65/5). With the research the cap is 2, the draw runs 1..150 and the cooldown is 32 (65/2 in
     * integer division).
     */
    private void eventMeeting() {
        int meetingOffers = 2;

        if (!BigResearchController.getInstance().
                isFinish(BigResearchType.DIPLOMACY_THREE_DO_NOT_GET_WRONG)) {
            meetingOffers = 5;
        }

        if (events.getMeetingOffersCooldown() <= 0
                && events.getMeetingOffers() < meetingOffers) {

            if (RandomHelper.randomBetween(1, 300/meetingOffers) == 1) {
                KievanLog.main("EventController -> triggered Meeting proposal");

                GameEngineController.getInstance().getMeetingsController()
                    .makeRandomMeeting();

                // The cooldown and count are set after makeRandomMeeting whatever it did, since it
                // returns nothing here.
                events.setMeetingOffersCooldown(65/meetingOffers);
                events.setMeetingOffers(events.getMeetingOffers() + 1);
            }
        }
    }

    /**
     * Rolls for at most one epidemic per day. The shop switch turns all epidemics off. Otherwise
     * they roll only while InteractiveController's step is 0 with no additional tutorial started,
     * and never on a day with a player battle.
     */
    private void eventEpidemy() {
        if (GameEngineController.getInstance()
                .getInAppShopController().getEpidemiesDisabled()) {
            return;
        }

        if (InteractiveController.getInstance().getStep() == 0
                && !InteractiveController.getInstance().isAdditionalTutorialStarted()) {

            if(InvasionController.getInstance().isPlayerBattleToday()){
                return;
            }

            // Once one kind fires, triggered makes every later check in this call fail, so kinds
            // earlier in the order get the first chance each day; malaria comes last and needs no
            // flag update.
            boolean triggered = false;

            // Unknown and camp fever allow two per year with a 32-day cooldown; plague,
            // tuberculosis and malaria allow one with 65 days. The == 0 test works because
            // dayChangedEvent decrements these cooldowns only while they are positive.
            if (events.getEpidemiesUnknownCooldown() == 0
                    && events.getEpidemiesUnknown() < 2
                    && RandomHelper.randomBetween(1, 300) == 1) {
                // Clicks are disabled before the EPIDEMY event is raised with the epidemic type
                // name in its bundle.
                GameEngineController.disableClicks();
                KievanLog.main("EventController -> triggered Epidemy.UNKNOWN");
                events.setEpidemiesUnknownCooldown(32);
                events.setEpidemiesUnknown(events.getEpidemiesUnknown() + 1);

                GameEngineController.onEvent(EventType.EPIDEMY,
                        new BundleUtil().type(EpidemyType.UNKNOWN.name()).get());

                triggered = true;
            }

            if (events.getEpidemiesCampFeverCooldown() == 0
                    && events.getEpidemiesCampFever() < 2
                    && !triggered
                    && RandomHelper.randomBetween(1, 300) == 1) {
                GameEngineController.disableClicks();
                KievanLog.main("EventController -> triggered Epidemy.CAMP_FEVER");
                events.setEpidemiesCampFeverCooldown(32);
                events.setEpidemiesCampFever(events.getEpidemiesCampFever() + 1);

                GameEngineController.onEvent(EventType.EPIDEMY, new BundleUtil()
                        .type(EpidemyType.CAMP_FEVER.name()).get());

                triggered = true;
            }

            if (events.getEpidemiesPlagueCooldown() == 0
                    && events.getEpidemiesPlague() < 1
                    && !triggered
                    && RandomHelper.randomBetween(1, 300) == 1) {
                GameEngineController.disableClicks();
                KievanLog.main("EventController -> triggered Epidemy.PLAGUE");
                events.setEpidemiesPlagueCooldown(65);
                events.setEpidemiesPlague(events.getEpidemiesPlague() + 1);

                GameEngineController.onEvent(EventType.EPIDEMY, new BundleUtil()
                        .type(EpidemyType.PLAGUE.name()).get());

                triggered = true;
            }

            if (events.getEpidemiesTuberculosisCooldown() == 0
                    && events.getEpidemiesTuberculosis() < 1
                    && !triggered
                    && RandomHelper.randomBetween(1, 300) == 1) {
                GameEngineController.disableClicks();
                KievanLog.main("EventController -> triggered Epidemy.TUBERCULOSIS");
                events.setEpidemiesTuberculosisCooldown(65);
                events.setEpidemiesTuberculosis(events.getEpidemiesTuberculosis() + 1);

                GameEngineController.onEvent(EventType.EPIDEMY, new BundleUtil()
                        .type(EpidemyType.TUBERCULOSIS.name()).get());

                triggered = true;
            }

            if (events.getEpidemiesMalariaCooldown() == 0
                    && events.getEpidemiesMalaria() < 1
                    && !triggered
                    && RandomHelper.randomBetween(1, 300) == 1) {
                GameEngineController.disableClicks();
                KievanLog.main("EventController -> triggered Epidemy.MALARIA");
                events.setEpidemiesMalariaCooldown(65);
                events.setEpidemiesMalaria(events.getEpidemiesMalaria() + 1);

                GameEngineController.onEvent(EventType.EPIDEMY, new BundleUtil()
                        .type(EpidemyType.MALARIA.name()).get());
            }
        }
    }

    /**
     * Riot roller for the player's own country, skipped when the shop has disabled riots.
     */
    private void eventRiots() {
        if (GameEngineController.getInstance()
                .getInAppShopController().getRiotsDisabled()) {
            return;
        }

        // Riots only happen below a rating of 30. That keeps the divisor 40 - rating above 10, so
        // the division below never reaches zero.
        if (PlayerCountry.getInstance().getMainResources().getRating() >= 30) {
            return;
        }

        // The draw range shrinks as rating falls: rating 20 gives 5000/20 = 250, rating 29.5 gives
        // 5000/10.5, truncated to 476, and rating -10 gives 100.
        int denominator = (int) (5000 / (40 - PlayerCountry.getInstance().getMainResources().getRating()));

        if (RandomHelper.randomBetween(1, denominator) == 1) {
            KievanLog.main("EventController -> triggered Riot");
            // The population controller applies the casualties and returns the dead count shown in
            // the message.
            BigInteger deadCount = GameEngineController.getInstance().getPopulationController().riotDecrease();
            // A random 10% to 50% of current gold is lost; for example, 1000 gold and a draw of
            // 25.0 give a percent of 0.25 and remove 250.
            BigDecimal percent = new BigDecimal(RandomHelper.randomBetween(10.0, 50.0) / 100.0);
            BigDecimal goldLoss = PlayerCountry.getInstance()
                    .getResourcesByType(OtherResourceType.GOLD).multiply(percent);

            PlayerCountry.getInstance().decResourcesByType(OtherResourceType.GOLD, goldLoss);

            // Rating drops by a step from 0.1 to 1.0: a draw of 1..10 divided by 10.
            double randomRatingLoss = (double) RandomHelper.randomBetween(1, 10) / 10;
            PlayerCountry.getInstance().getMainResources().setRating(
                    PlayerCountry.getInstance().getMainResources().getRating() - randomRatingLoss
            );

            // The message carries the rating loss as amount, the gold taken as cost and the dead
            // count; it is only queued with the messages controller.
            Message message = new RiotMessage();
            message.category = MessageCategory.MILITARY;
            message.type = MessageType.RIOT;
            message.date = CalendarController.getInstance().getCurrentDate().getTime();
            message.countryId = PlayerCountry.getInstance().getId();
            message.countryName = PlayerCountry.getInstance().getName();
            message.decision = DecisionType.NONE;
            message.amount = BigDecimal.valueOf(randomRatingLoss);
            message.cost = goldLoss;
            message.dead = deadCount;

            GameEngineController.getInstance().getMessagesController().addMessage(message);
        }
    }

    /**
     * Separatism roller for annexed countries. It shares the riot switch from the shop, waits out
     * a 30-day cooldown set on each hit, and takes its candidates from AnnexationController's
     * tense countries.
     */
    private void eventSeparatism() {
        if (GameEngineController.getInstance().getInAppShopController().getRiotsDisabled()) {
            return;
        }

        if (events.getSeparatismCoolDown() > 0) {
            return;
        }

        List<AnnexedCountry> tenseCountries = AnnexationController.getInstance().getTenseCountries();
        Iterator<AnnexedCountry> tenseCountryIterator = tenseCountries.iterator();
        // Filters the candidate list in place. A country below tensity 51 may riot once per year
        // and one at 51 or above twice; any country that has already used its allowance is
        // removed.
        while (tenseCountryIterator.hasNext()) {
            AnnexedCountry annexedCountry = tenseCountryIterator.next();
            int riotsAllowed = annexedCountry.getTensityLevel() < 51 ? 1 : 2;
            if (annexedCountry.getRiotsPerYear() >= riotsAllowed) {
                tenseCountryIterator.remove();
            }
        }

        // Nothing to roll when no country is tense or every tense country has used its allowance.
        if (tenseCountries.size() == 0) {
            return;
        }

        // One remaining country is picked by index. Its rounded tensity sets the draw range, so
        // higher tension means a smaller range and a likelier hit.
        int randomIndex = RandomHelper.randomBetween(0, tenseCountries.size() - 1);
        AnnexedCountry randomTenseCountry = tenseCountries.get(randomIndex);
        int randomNumberRange = 100 - randomTenseCountry.getRoundedTensityLevel();

        // Finished diplomacy research widens the range, and only the highest finished level of the
        // three applies. The compound *= truncates back to int: tensity 60 gives a range of 40,
        // and COMMON_TRADITIONS makes it 40 * 1.2 = 48.
        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_FOUR_COMMON_TRADITIONS)) {
            randomNumberRange *= 1.2;
        } else if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE)) {
            randomNumberRange *= 1.15;
        } else if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS)) {
            randomNumberRange *= 1.1;
        }

        int separatismRate = RandomHelper.randomBetween(1, randomNumberRange);

        // Only draws 1 to 4 start a revolt, so tensity 60 without research hits on 4 of 40 values.
        if (separatismRate < 5) {
            KievanLog.main("EventController -> triggered Separatism");

            Country country = GameEngineController.getInstance().getCountriesController()
                    .loadCountry(randomTenseCountry.getCountryId());
            // The loaded country takes the annexed record's non-locale name before it fights.
            country.setName(randomTenseCountry.getNonLocaleName());

            // The rebel army is half of the country's base army from CountryConstants.armies,
            // rounded up for each unit type (7 archers become 4). The table is indexed by country
            // id, with column 0 for swordsmen, 1 for spearmen, 2 for archers, 3 for horsemen and 5
            // for siege weapons; there are no warships.
            Invasion invasion = new Invasion();
            invasion.setIsAttack(1);
            invasion.setInvaderCountryId(country.getId());
            invasion.setTargetCountryId(PlayerCountry.getInstance().getId());
            invasion.setArchers(BigDecimal.valueOf(CountryConstants.armies[country.getId()][2]).divide(BigDecimal.valueOf(2), 0, RoundingMode.UP).toBigInteger());
            invasion.setHorsemen(BigDecimal.valueOf(CountryConstants.armies[country.getId()][3]).divide(BigDecimal.valueOf(2), 0, RoundingMode.UP).toBigInteger());
            invasion.setSiegeWeapon(BigDecimal.valueOf(CountryConstants.armies[country.getId()][5]).divide(BigDecimal.valueOf(2), 0, RoundingMode.UP).toBigInteger());
            invasion.setSpearmen(BigDecimal.valueOf(CountryConstants.armies[country.getId()][1]).divide(BigDecimal.valueOf(2), 0, RoundingMode.UP).toBigInteger());
            invasion.setSwordsmen(BigDecimal.valueOf(CountryConstants.armies[country.getId()][0]).divide(BigDecimal.valueOf(2), 0, RoundingMode.UP).toBigInteger());
            invasion.setWarships(BigInteger.ZERO);

            // Both riot counters and the cooldown are written before the battle is resolved, and
            // the annexation record is saved at once.
            randomTenseCountry.setRiotsPerYear(randomTenseCountry.getRiotsPerYear() + 1);
            randomTenseCountry.setRiotsTotal(randomTenseCountry.getRiotsTotal() + 1);
            new AnnexationRepository().update(randomTenseCountry);

            events.setSeparatismCoolDown(30);

            // The battle is resolved against the player's current defending army, and the events
            // record is saved after it returns.
            GameEngineController.getInstance().getInvasionController().resolveOnPlayerBattle(invasion,
                    true, country,
                    GameEngineController.getInstance().getInvasionController().getDefendingArmyForPlayerCountry(),
                    null, null);
            new EventRepository().update(events);
        }
    }

    /**
     * Trade offer roller: at most 3 per year, and a draw of 1..100 must be 1. The 21-day cooldown
     * and the count apply only when makeRandomTradeOffer reports success, so a failed attempt can
     * be tried again the next day.
     */
    private void eventTradeOffer() {
        if (events.getTradeOffersCooldown() <= 0
                && events.getTradeOffers() < 3
                && RandomHelper.randomBetween(1, 100) == 1) {
            KievanLog.main("EventController -> triggered TradeOffer");

            boolean success = GameEngineController.getInstance()
                    .getTradeController().makeRandomTradeOffer();
            if (success) {
                events.setTradeOffersCooldown(21);
                events.setTradeOffers(events.getTradeOffers() + 1);
            }
        }
    }

    /**
     * Same pattern as trade offers, with a cap of 2 and a draw of 1..20, delegated to
     * DiplomacyController.
     */
    private void eventTradeAgreementOffer() {
        if (events.getTradeAgreementOffersCooldown() <= 0
                && events.getTradeAgreementOffers() < 2
                && RandomHelper.randomBetween(1, 20) == 1) {
            KievanLog.main("EventController -> triggered TradeAgreement proposal");

            boolean success = DiplomacyController.getInstance()
                    .makeTradeAgreementOffer();

            if (success) {
                events.setTradeAgreementOffersCooldown(21);
                events.setTradeAgreementOffers(events.getTradeAgreementOffers() + 1);
            }
        }
    }

    /**
     * Ruler's day, at most 2 per year with a 30-day cooldown. The draw range is 6000 divided by
     * rating, so a higher rating makes it likelier: rating 50 gives 1..120 and rating 1 gives
     * 1..6000.
     */
    private void eventRulersDay() {
        if (events.getRulerDaysCooldown() <= 0 && events.getRulerDays() < 2) {

            double rating = PlayerCountry.getInstance().getMainResources().getRating();
            // Ratings below 1 are skipped, which also keeps the division away from zero; a rating
            // of exactly 100 is skipped too.
            if (rating < 1 || rating == 100) {
                return;
            }

            int denominator = (int) (6000 / rating);

            if (RandomHelper.randomBetween(1, denominator) == 1) {
                KievanLog.main("EventController -> triggered RulersDay");

                events.setRulerDaysCooldown(30);
                events.setRulerDays(events.getRulerDays() + 1);

                // Rating grows by 0.1 to 1.0. The gain reaches the message through its string
                // form, so the BigDecimal reads as, for example, 0.3 rather than the binary
                // expansion of the double.
                double randomRatingGain = (double) RandomHelper.randomBetween(1, 10) / 10;
                PlayerCountry.getInstance().getMainResources().setRating(rating + randomRatingGain);

                Message message = new RulersDayMessage();
                message.category = MessageCategory.COMMON;
                message.type = MessageType.RULERS_DAY;
                message.date = CalendarController.getInstance().getCurrentDate().getTime();
                message.countryId = PlayerCountry.getInstance().getId();
                message.countryName = PlayerCountry.getInstance().getName();
                message.decision = DecisionType.NONE;
                message.amount = new BigDecimal(String.valueOf(randomRatingGain));

                GameEngineController.getInstance().getMessagesController().addMessage(message);
            }
        }
    }

    /**
     * Foreign query: builds a BuyWarMessage that names an asking country and a target, priced by
     * calculateGemsMessage. It is skipped while the meetings controller's no-wars flag is on, and
     * allows one per year with a 65-day cooldown.
     */
    private void eventForeignQuery() {
        if (GameEngineController.getInstance().getMeetingsController().getNoWars()) {
            return;
        }

        if (events.getForeignQueriesCooldown() <= 0
                && events.getForeignQueries() < 1
                && RandomHelper.randomBetween(1, 80) == 1) {
            KievanLog.main("EventController -> triggered ForeignQuery");

            // The cooldown and yearly count are used up before any candidate check, so a roll that
            // later finds no usable pair still spends the year's one query.
            events.setForeignQueriesCooldown(65);
            events.setForeignQueries(events.getForeignQueries() + 1);

            List<Country> foreignCountries = GameEngineController.getInstance()
                    .getCountriesController().getNonBarbarianCountries();
            if (foreignCountries == null) {
                return;
            }

            // Walks backwards so that remove(i) does not shift entries not yet visited; countries
            // with a running peace treaty term are dropped.
            for (int i = foreignCountries.size() - 1; i >= 0; i--) {
                if (DiplomacyController.getInstance().getDiplomacyAsset(foreignCountries.get(i).getId())
                        .getPeaceTreatyTerm() > 0) {
                    foreignCountries.remove(i);
                }
            }

            // Two countries are needed: one to ask and one to be targeted.
            if (foreignCountries.size() < 2) {
                return;
            }

            int queryCountryIndex = RandomHelper.randomBetween(0, foreignCountries.size() - 1);
            int queryCountryId = foreignCountries.get(queryCountryIndex).getId();
            // The asking country is removed from the candidates so it cannot be picked as its own
            // target; chooseRandomCountryForAttack returns -1 when no target fits.
            foreignCountries.remove(queryCountryIndex);
            int targetCountryId = InvasionController.getInstance().chooseRandomCountryForAttack(queryCountryId, foreignCountries, true);
            if (targetCountryId == -1) {
                return;
            }

            Country queryCountry = GameEngineController.getInstance().getCountriesController().getCountryById(queryCountryId);
            Country targetCountry = GameEngineController.getInstance().getCountriesController().getCountryById(targetCountryId);

            if (queryCountry != null && targetCountry != null) {
                Message message = new BuyWarMessage(queryCountry, targetCountry,
                        new BigDecimal(calculateGemsMessage(targetCountry, PlayerCountry.getInstance())));
                GameEngineController.getInstance().getMessagesController().addMessage(message);
            }
        }
    }

    /**
     * Gem price for a foreign query, from 20 to 50. Travel days divided by 15, and five times the
     * rounded ratio of the target's military potential to the player's, are each clamped to 10..25
     * and added. Example: 200 days give 13, potentials of 3000 and 1000 give a ratio of 3 and 15
     * points, for a total of 28.
     */
    public long calculateGemsMessage(Country targetCountry, PlayerCountry sourceCountry) {
        int pointsByDays = targetCountry.getTravellingDays() / 15;
        if (pointsByDays < 10) {
            pointsByDays = 10;
        } else if(pointsByDays > 25) {
            pointsByDays = 25;
        }
        // HALF_UP to 0 decimals: a ratio of 1.4 becomes 1 (5 points, raised to the floor of 10)
        // and 2.5 becomes 3.
        BigDecimal divide = new BigDecimal(targetCountry.getMilitaryTotalPotential())
                .divide(new BigDecimal(sourceCountry.getMilitaryTotalPotential()), 0, RoundingMode.HALF_UP);

        long pointsByPotential = divide.longValue() * 5;
        if (pointsByPotential < 10) {
            pointsByPotential = 10;
        } else if (pointsByPotential > 25) {
            pointsByPotential = 25;
        }

        return pointsByDays + pointsByPotential;
    }

    /**
     * War between other countries: up to 3 per year, a draw of 1..75, and a 20-day cooldown only
     * on success. The no-wars flag is passed to makeRandomForeignWar instead of stopping the roll
     * here.
     */
    private void eventForeignWar() {
        boolean noWars = GameEngineController.getInstance().getMeetingsController().getNoWars();

        if (events.getForeignWarsCooldown() <= 0
                && events.getForeignWars() < 3
                && RandomHelper.randomBetween(1, 75) == 1) {
            KievanLog.main("EventController -> triggered ForeignWar");

            boolean success = GameEngineController
                    .getInstance()
                    .getInvasionController()
                    .makeRandomForeignWar(noWars);

            if (success) {
                events.setForeignWarsCooldown(20);
                events.setForeignWars(events.getForeignWars() + 1);
            }
        }
    }

    /**
     * Attack on a player who has annexed nothing. It is skipped under no-wars and runs only when
     * getAnnexedByPlayerAmount is 0. It needs the cooldown over, no such attack yet this year, and
     * a draw of 1..15000 at or below 10; makeRandomAttack gets false for both flags.
     */
    private void eventNoAnnexedAttack(){
        GameEngineController engine = GameEngineController.getInstance();

        if(engine.getMeetingsController().getNoWars()){
            return;
        }

        boolean enable = true;
        int annexedByPlayerAmount = engine.getAnnexationController().getAnnexedByPlayerAmount();

        if(annexedByPlayerAmount != 0){
            enable = false;
        }

        if(!enable){
            return;
        }

        if (events.getNoAnnexedAttacksCooldown() <= 0 &&
                events.getNoAnnexedAttacks() < 1 &&
                RandomHelper.randomBetween(1, 15000) <= 10) {

            boolean success = engine.getInvasionController().makeRandomAttack(false, false);
            if (success) {
                events.setNoAnnexedAttacksCooldown(30);
                events.setNoAnnexedAttacks(events.getAttacks() + 1);
                new EventRepository().update(events);
            }
        }
    }

    /**
     * Attack on the player, barbarian or not, with a yearly limit set by how many countries the
     * player has annexed. Non-barbarian attacks are skipped under no-wars.
     */
    private void eventAttack(boolean barbarian) {
        GameEngineController engine = GameEngineController.getInstance();

        if(engine.getMeetingsController().getNoWars() && !barbarian){
            return;
        }

        int annexedByPlayerAmount = engine.getAnnexationController()
                .getAnnexedByPlayerAmount();

        // Every int falls in one branch, so the starting 2 is always replaced. Barbarian and other
        // limits: 1 or fewer annexed gives 1 and 0 (no attack), 2-5 gives 2 and 1, 6-10 gives 2
        // and 2, 11-20 gives 2 and 3, and above 20 gives 3 and 4.
        int attacksLimit = 2;

        if (annexedByPlayerAmount > 1 && annexedByPlayerAmount <= 5) {
            attacksLimit = barbarian ? 2 : 1;
        } else if (annexedByPlayerAmount > 5 && annexedByPlayerAmount <= 10) {
            attacksLimit = barbarian ? 2 : 2;
        } else if (annexedByPlayerAmount > 10 && annexedByPlayerAmount <= 20) {
            attacksLimit = barbarian ? 2 : 3;
        } else if (annexedByPlayerAmount > 20) {
            attacksLimit = barbarian ? 3 : 4;
        } else if (annexedByPlayerAmount <= 1) {
            attacksLimit = barbarian ? 1 : 0;
        }

        if(attacksLimit == 0){
            return;
        }

        // Barbarian and other attacks keep separate counters and cooldowns.
        if (barbarian) {
            if (events.getAttacksBarbarianCooldown() > 0
                    || events.getAttacksBarbarian() >= attacksLimit) {
                return;
            }
        } else {
            if (events.getAttacksCooldown() > 0
                    || events.getAttacks() >= attacksLimit) {
                return;
            }
        }

        // The draw range is the base divided by the limit, so a higher limit also raises the daily
        // chance. The improved-diplomacy law lowers the barbarian base to 245, and the negotiator
        // research multiplies it by 1.1.
        double denominator = 275.0;

        LawEconomicType currentLawType = engine.getLawsController().getLaws().getCurrentEconomicLaw();
        if(currentLawType == LawEconomicType.IMPROVED_DIPLOMACY && barbarian){
            denominator = 245;
        }


        if(barbarian){
            if(BigResearchController.getInstance()
                    .isFinish(BigResearchType.DIPLOMACY_ONE_NEGOTIATOR)){
                denominator *= 1.1;
            }
        }


        // Example: a barbarian attack with both bonuses and limit 3 gives 269.5/3 = 89.83, cast to
        // a range of 1..89; a non-barbarian attack with limit 4 gives 275/4 = 68.75, so 1..68.
        double result = denominator / attacksLimit;
        if (RandomHelper.randomBetween(1,(int)result) == 1) {
            KievanLog.main("EventController -> triggered AttackOnPlayer");

            // The count and the 30-day cooldown apply only on success, and the record is saved
            // right away.
            boolean success = engine.getInvasionController().makeRandomAttack(barbarian, false);
            if (success) {
                if (barbarian) {
                    events.setAttacksBarbarianCooldown(30);
                    events.setAttacksBarbarian(events.getAttacksBarbarian() + 1);
                } else {
                    events.setAttacksCooldown(30);
                    events.setAttacks(events.getAttacks() + 1);
                }
                new EventRepository().update(events);
            }
        }
    }

    /**
     * Attack driven by poor relations. It needs a non-barbarian country with relationship 1 or
     * less, fewer than 1 such attack this year, and a draw of 1..275 equal to 1; here the second
     * flag of makeRandomAttack is true.
     */
    private void eventRelationAttack(){
        GameEngineController engine = GameEngineController.getInstance();

        if(engine.getMeetingsController().getNoWars()){
            return;
        }

        if (events.getMinRelationAttacks() < 1 && isMinRelation()
                && RandomHelper.randomBetween(1, 275) == 1) {

            boolean success = engine.getInvasionController()
                    .makeRandomAttack(false, true);

            if (success) {
                events.setMinRelationAttacksCooldown(30);
                events.setMinRelationAttacks(events.getAttacks() + 1);
                new EventRepository().update(events);
            }
        }
    }

    /**
     * Help offers happen at most once between resets: the flag becomes 1 after makeHelpOffers, and
     * dayChangedEvent clears it on every day numbered 1.
     */
    public void eventDiplomacyHelpOffers() {
        if(events.getHelpOffers() == 0) {
            DiplomacyController.getInstance().makeHelpOffers();
            events.setHelpOffers(1);
        }
    }

    /**
     * Financial request from a weaker country, at most 2 per year; it goes on only when
     * randomInWideRange(999) returns 50 or less.
     */
    private void eventFinancialRequest() {
        if(events.getFinancialRequests() >= 2) {
            return;
        }

        int rand = RandomHelper.randomInWideRange(999);
        if(rand > 50) {
            return;
        }

        List<Country> countries = CountriesController.getInstance().getCountriesWithSmallerPotential();
        if(countries.size() == 0) {
            return;
        }

        // With more than 10 candidates the list is sorted by ascending military potential, so
        // index 0..10 lands on the 11 weakest; with 10 or fewer, the whole list in its own order
        // is eligible.
        if(countries.size() > 10) {
            Collections.sort(countries, (c1, c2) -> c1.getMilitaryTotalPotential()
                    .compareTo(c2.getMilitaryTotalPotential()));
        }

        // Math.min keeps the upper index inside the list: with 4 candidates the index is 0..3. The
        // yearly count rises whatever the request leads to.
        int rand10 = RandomHelper.randomBetween(0, Math.min(10, countries.size() - 1));
        DiplomacyController.getInstance().createEventFinancialRequest(countries.get(rand10));

        events.setFinancialRequests(events.getFinancialRequests() + 1);
    }

    /**
     * Same gating and selection as eventFinancialRequest, producing a resources request instead,
     * with its own yearly count of 2.
     */
    private void eventResourcesRequest() {
        if(events.getResourcesRequests() >= 2) {
            return;
        }

        int rand = RandomHelper.randomInWideRange(999);
        if(rand > 50) {
            return;
        }

        List<Country> countries = CountriesController.getInstance().getCountriesWithSmallerPotential();
        if(countries.size() == 0) {
            return;
        }

        if(countries.size() > 10) {
            Collections.sort(countries, (c1, c2) -> c1.getMilitaryTotalPotential()
                    .compareTo(c2.getMilitaryTotalPotential()));
        }

        int rand10 = RandomHelper.randomBetween(0, Math.min(10, countries.size() - 1));
        DiplomacyController.getInstance().createEventResourcesRequest(countries.get(rand10));

        events.setResourcesRequests(events.getResourcesRequests() + 1);
    }

    /**
     * Diplomacy attack offer: cap of 2 per year, a draw of 1..175, and a 32-day cooldown only on
     * success.
     */
    private void eventDiplomacyOfferAttack() {
        if(events.getEventOffersCooldown() <= 0
                && events.getEventOffers() < 2
                && RandomHelper.randomBetween(1, 175) == 1) {
            KievanLog.main("EventController -> triggered DiplomacyOffer");

            boolean success = DiplomacyController.getInstance()
                    .makeEventOfferAttack();
            if (success) {
                events.setEventOffersCooldown(32);
                events.setEventOffers(events.getEventOffers() + 1);
            }
        }
    }

    /**
     * Help sent by a stronger friendly country, at most 2 per year, gated by the same wide-range
     * draw of 50 or less. Candidates are friendly countries among those with bigger potential;
     * with more than 10 they are sorted in descending order, so the pick falls among the 11
     * strongest. The count is saved at once.
     */
    private void eventHelpFromBot() {
        if (events.getHelpFromBotAmount() >= 2) {
            return;
        }

        int ranInt = RandomHelper.randomInWideRange(999);

        if(ranInt > 50) {
            return;
        }

        List<Country> biggerPotential = CountriesController.getInstance().getCountriesWithBiggerPotential();
        List<Country> countries = CountriesController.getInstance().getFriendlyCountries(biggerPotential);

        if(countries.size() == 0) {
            return;
        }

        if(countries.size() > 10) {
            Collections.sort(countries, (c1, c2) -> c2.getMilitaryTotalPotential()
                    .compareTo(c1.getMilitaryTotalPotential()));
        }

        int rand10 = RandomHelper.randomBetween(0, Math.min(10, countries.size() - 1));
        DiplomacyController.getInstance().sendHelpFromBot(countries.get(rand10));

        events.setHelpFromBotAmount(events.getHelpFromBotAmount() + 1);
        new EventRepository().update(events);
    }

    /**
     * Peace treaty offer: cap of 2 and a 32-day cooldown only on success. The hit value is 3
     * rather than 1, which is still one value in the range 1..200.
     */
    private void eventPeaceTreatyOffer() {
        if(events.getPeaceTreatyOffersCooldown() <= 0
                && events.getPeaceTreatyOffers() < 2
                && RandomHelper.randomBetween(1, 200) == 3) {
            KievanLog.main("EventController -> triggered PeaceTreaty offer");

            boolean success = DiplomacyController.getInstance()
                    .makePeaceTreatyOffer();

            if(success) {
                events.setPeaceTreatyOffersCooldown(32);
                events.setPeaceTreatyOffers(events.getPeaceTreatyOffers() + 1);
            }
        }
    }

    /**
     * Publishes a newspaper edition; dayChangedEvent calls it every seventh day.
     */
    private void eventNewspaperUpdate() {
        GameEngineController.getInstance().getNewspaperController().makeNewNewspaperEdition();
    }

    /**
     * Spawns bandits when a cooldown has reached exactly 0. Near pirates and robbers are then set
     * to -1, which dayChangedEvent never decrements, so they do not come back unless a setter
     * re-arms them.
     */
    private void eventBandits() {
        if (events.getPiratesNearPlayerCoolDown() == 0) {
            BanditsController.getInstance().createBandits(BanditType.PIRATES_NEAR);
            setPiratesNearPlayerCoolDown(-1);
        }

        if (events.getPiratesFarFromPlayerCoolDown() == 0) {
            BanditsController.getInstance().createBandits(BanditType.PIRATES_FAR);
            // Far pirates re-arm with BanditsController's cooldown while fewer than 3 exist, and
            // the fraternity while fewer than 2 exist; otherwise they are parked at -1.
            if (BanditsController.getInstance().getBanditsAmountByType(BanditType.PIRATES_FAR) < 3) {
                setPiratesFarFromPlayerCoolDown(
                        BanditsController.getInstance().getCoolDown(BanditType.PIRATES_FAR));
            } else {
                setPiratesFarFromPlayerCoolDown(-1);
            }
        }

        if (events.getPirateFraternityCoolDown() == 0) {
            BanditsController.getInstance().createBandits(BanditType.PIRATE_FRATERNITY);
            if (BanditsController.getInstance().getBanditsAmountByType(BanditType.PIRATE_FRATERNITY) < 2) {
                setPirateFraternityCoolDown(
                        BanditsController.getInstance().getCoolDown(BanditType.PIRATE_FRATERNITY));
            } else {
                setPirateFraternityCoolDown(-1);
            }
        }

        if (events.getRobbersCoolDown() == 0) {
            BanditsController.getInstance().createBandits(BanditType.ROBBERS);
            setRobbersCoolDown(-1);
        }

    }

    /**
     * Daily driver. Each block runs in the same order: decrement the cooldown while it is
     * positive, clear the yearly counter, then roll. Because the decrement comes first, a cooldown
     * of 21 set today reaches 0 on the 21st day after, and that day's roll can fire. The block
     * order decides which effects later rolls see on the same day; for example, a ruler's day
     * raises the rating before the riot roll reads it.
     */
    @Override
    synchronized public void dayChangedEvent(Date gameDate) {
        if(events.getMeetingOffersCooldown() > 0) {
            events.setMeetingOffersCooldown(events.getMeetingOffersCooldown() - 1);
        }
        // Month 0 with day 1 is the new-year test repeated before each roller; the counter is
        // cleared before the roll, so an event can fire on the first day of the year.
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setMeetingOffers(0);
        }
        eventMeeting();

        if(events.getEpidemiesCampFeverCooldown() > 0) {
            events.setEpidemiesCampFeverCooldown(events.getEpidemiesCampFeverCooldown() - 1);
        }
        if(events.getEpidemiesMalariaCooldown() > 0) {
            events.setEpidemiesMalariaCooldown(events.getEpidemiesMalariaCooldown() - 1);
        }
        if(events.getEpidemiesPlagueCooldown() > 0) {
            events.setEpidemiesPlagueCooldown(events.getEpidemiesPlagueCooldown() - 1);
        }
        if(events.getEpidemiesTuberculosisCooldown() > 0) {
            events.setEpidemiesTuberculosisCooldown(events.getEpidemiesTuberculosisCooldown() - 1);
        }
        if(events.getEpidemiesUnknownCooldown() > 0) {
            events.setEpidemiesUnknownCooldown(events.getEpidemiesUnknownCooldown() - 1);
        }
        // The epidemic counts clear together at the new year, after the cooldowns have ticked.
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setEpidemiesUnknown(0);
            events.setEpidemiesTuberculosis(0);
            events.setEpidemiesPlague(0);
            events.setEpidemiesMalaria(0);
            events.setEpidemiesCampFever(0);
        }
        eventEpidemy();

        if(events.getRulerDaysCooldown() > 0) {
            events.setRulerDaysCooldown(events.getRulerDaysCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setRulerDays(0);
        }
        eventRulersDay();

        eventRiots();
        // The separatism cooldown ticks after the riot roll and before the separatism roll.
        if (events.getSeparatismCoolDown() > 0) {
            events.setSeparatismCoolDown(events.getSeparatismCoolDown() - 1);
        }
        eventSeparatism();

        // Yearly resets in the annexation and countries controllers run after separatism has
        // rolled for the day.
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            AnnexationController.getInstance().resetDataForYear();
            CountriesController.getInstance().resetDataPerYear();
        }

        if(events.getTradeOffersCooldown() > 0) {
            events.setTradeOffersCooldown(events.getTradeOffersCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setTradeOffers(0);
        }
        eventTradeOffer();

        if(events.getTradeAgreementOffersCooldown() > 0) {
            events.setTradeAgreementOffersCooldown(events.getTradeAgreementOffersCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setTradeAgreementOffers(0);
        }
        eventTradeAgreementOffer();

        if(events.getForeignQueriesCooldown() > 0) {
            events.setForeignQueriesCooldown(events.getForeignQueriesCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setForeignQueries(0);
        }
        eventForeignQuery();

        if(events.getForeignWarsCooldown() > 0) {
            events.setForeignWarsCooldown(events.getForeignWarsCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setForeignWars(0);
        }
        eventForeignWar();

        // All four attack cooldowns tick before the new-year reset and before the rolls below.
        if(events.getAttacksCooldown() > 0) {
            events.setAttacksCooldown(events.getAttacksCooldown() - 1);
        }

        if(events.getAttacksBarbarianCooldown() > 0) {
            events.setAttacksBarbarianCooldown(events.getAttacksBarbarianCooldown() - 1);
        }
        if(events.getMinRelationAttacksCooldown() > 0) {
            events.setMinRelationAttacksCooldown(events.getMinRelationAttacksCooldown() - 1);
        }
        if(events.getNoAnnexedAttacksCooldown() > 0) {
            events.setNoAnnexedAttacksCooldown(events.getNoAnnexedAttacksCooldown() - 1);
        }

        // At the new year, the minimum-relation and no-annexed cooldowns are zeroed along with
        // their counts, while the two general attack cooldowns keep counting down.
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setAttacks(0);
            events.setAttacksBarbarian(0);

            events.setMinRelationAttacks(0);
            events.setMinRelationAttacksCooldown(0);

            events.setNoAnnexedAttacks(0);
            events.setNoAnnexedAttacksCooldown(0);
        }

        // Attacks roll only when the shop has not disabled them, at least one country exists, and
        // either a non-barbarian country exists or the calendar allows barbarian attacks.
        if (!GameEngineController.getInstance().getInAppShopController().getAttacksDisabled()
                && GameEngineController.getInstance().getCountriesController().getCountryNonSort().size() != 0
                && (GameEngineController.getInstance().getCountriesController().getNonBarbarianCountriesAmount() != 0
                || !CalendarController.getInstance().barbarianAttacksDisabled())) {
            CountriesController controller = GameEngineController.getInstance().getCountriesController();
            boolean barbarianAttack = false;
            // A barbarian attack is forced when no non-barbarian country is left; when both kinds
            // exist and barbarian attacks are allowed, a 0..1 draw picks the kind. The outer test
            // keeps the forced case from running while barbarian attacks are disabled.
            if (controller.getNonBarbarianCountriesAmount() == 0 ||
                    (!CalendarController.getInstance().barbarianAttacksDisabled() &&
                            controller.getNonBarbarianCountriesAmount() > 0 && controller.getBarbarianCountriesAmount() > 0 &&
                            RandomHelper.randomBetween(0, 1) == 1)) {
                barbarianAttack = true;
            }
            eventAttack(barbarianAttack);
            eventRelationAttack();
            eventNoAnnexedAttack();
        }

        // Help offers reset on every day numbered 1, not only at the new year.
        if(CalendarController.getInstance().getGameTime().getDay() == 1){
            events.setHelpOffers(0);
        }
        eventDiplomacyHelpOffers();

        // Only the diplomacy attack offer uses a cooldown in this group; financial, resources and
        // help-from-bot requests rely on their yearly counts and draws.
        if(events.getEventOffersCooldown() > 0) {
            events.setEventOffersCooldown(events.getEventOffersCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setFinancialRequests(0);
            events.setResourcesRequests(0);
            events.setHelpFromBotAmount(0);
            events.setEventOffers(0);
        }
        eventFinancialRequest();
        eventResourcesRequest();
        eventDiplomacyOfferAttack();
        eventHelpFromBot();

        if(events.getPeaceTreatyOffersCooldown() > 0) {
            events.setPeaceTreatyOffersCooldown(events.getPeaceTreatyOffersCooldown() - 1);
        }
        if(CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setPeaceTreatyOffers(0);
        }
        eventPeaceTreatyOffer();

        // The newspaper counter climbs to 7, fires and resets to 0, so editions come every seventh
        // day, starting from a counter of 0.
        if(events.getNewspaperUpdateCooldown() < 7) {
            events.setNewspaperUpdateCooldown(events.getNewspaperUpdateCooldown() + 1);
        }
        if (events.getNewspaperUpdateCooldown() >= 7) {
            eventNewspaperUpdate();
            events.setNewspaperUpdateCooldown(0);
        }

        if (CalendarController.getInstance().getGameTime().getMonth() == 0
                && CalendarController.getInstance().getGameTime().getDay() == 1) {
            events.setParleySuccess(0);
        }

        // Bandit cooldowns count down only while positive, so -1 stays parked, and eventBandits
        // sees a 0 on the same day it is reached.
        if (events.getPiratesNearPlayerCoolDown() > 0) {
            events.decreasePiratesNearCoolDown();
        }
        if (events.getPiratesFarFromPlayerCoolDown() > 0) {
            events.decreasePiratesFarCoolDown();
        }
        if (events.getPirateFraternityCoolDown() > 0) {
            events.decreasePirateFraternityCoolDown();
        }
        if (events.getRobbersCoolDown() > 0) {
            events.decreaseRobbersNearCoolDown();
        }
        eventBandits();

        // The low-relations message cooldown is only counted down here; it is set through
        // setLowRelationsMessageCooldown.
        if (events.getLowRelationsMessageCooldown() > 0) {
            events.setLowRelationsMessageCooldown(events.getLowRelationsMessageCooldown() - 1);
        }
    }

    /**
     * The bandit cooldown setters write to the record and persist it straight away through
     * EventRepository.update.
     */
    public void setPiratesNearPlayerCoolDown(int coolDown) {
        events.setPiratesNearPlayerCoolDown(coolDown);
        new EventRepository().update(events);
    }

    public void setPiratesFarFromPlayerCoolDown(int coolDown) {
        events.setPiratesFarFromPlayerCoolDown(coolDown);
        new EventRepository().update(events);
    }

    public void setPirateFraternityCoolDown(int coolDown) {
        events.setPirateFraternityCoolDown(coolDown);
        new EventRepository().update(events);
    }

    public void setRobbersCoolDown(int coolDown) {
        events.setRobbersCoolDown(coolDown);
        new EventRepository().update(events);
    }

    /**
     * True when any non-barbarian country has a relationship of 1 or less; barbarian countries
     * never count.
     */
    private boolean isMinRelation(){
        List<Country> countries = CountriesController.getInstance().getCountryNonSort();
        for(int i = 0; i < countries.size(); i++){
            if(countries.get(i).getRelationship() <= 1 && !countries.get(i).isBarbarian()){
                return true;
            }
        }
        return false;
    }

    public int getLowRelationsMessageCooldown() {
        return events.getLowRelationsMessageCooldown();
    }

    /**
     * Stores the value and persists the record with save, where the bandit setters use update.
     */
    public void setLowRelationsMessageCooldown(int lowRelationsMessageCooldown) {
        this.events.setLowRelationsMessageCooldown(lowRelationsMessageCooldown);
        new EventRepository().save(events);
    }
}
