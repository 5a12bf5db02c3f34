/*
 * Loads map point coordinates and movement-line records from text assets. Points are parsed
 * synchronously into a map from name to Point. Lines that touch the chosen provinces or country
 * are filtered in chunks on a thread pool and appended to a shared list. pointsLoaded is false
 * while that background work runs and turns true once the pool finishes, so getLines should be
 * read only after that, whereas updatePointsList blocks until its own chunks are done.
 */
package com.garvavo.kievanrus.utils;

import android.util.Pair;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.libgdx.model.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ParserForMovementLines {

    private static final String PATH_POINTS = "map/Points.txt";
    private static final String PATH_MOVEMENT_POINTS = "map/MovementPoints.txt";
    private static final String PATH_MOVEMENT_LINES = "map/MovementLines.txt";

    /**
     * Starts true and is cleared only by the province-filtered loadPointsFromTxt; a watcher thread
     * sets it back.
     */
    public static volatile boolean pointsLoaded = true;

    private HashMap<String, Point> points;
    /**
     * Each entry holds the text before a line's last comma and the integer after it; parse is the
     * only code that adds to it.
     */
    private List<Pair<String, Integer>> lines;

    private int MAX_THREADS = 4;

    public List<Pair<String, Integer>> getLines() {
        return lines;
    }

    private void getMaxThreads() {
        // The number of available processors becomes the pool size for each load.
        int processors = Runtime.getRuntime().availableProcessors();
        if (processors > 0) {
            MAX_THREADS = processors;
        }
    }

    public HashMap<String, Point> loadPointsFromTxt() {
        // Replaces any previous map; this overload fills it from Points.txt, the one below from
        // MovementPoints.txt.
        points = new HashMap<>();
        try {
            InputStream inputStream = GameEngineController.getContext().getAssets().open(PATH_POINTS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                parsePoint(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures are rethrown as an Error, so ordinary Exception handlers do not catch
            // them.
            throw new Error(e);
        }
        return points;
    }

    public HashMap<String, Point> loadPointsFromTxt(int countryId, Set<String> provinces) {
        // Cleared before the lines list is replaced and any work is queued.
        pointsLoaded = false;
        String countryIdString = String.valueOf(countryId);
        points = new HashMap<>();
        lines = new ArrayList<>();
        getMaxThreads();
        ExecutorService service = Executors.newFixedThreadPool(MAX_THREADS);
        try {
            InputStream inputStream = GameEngineController.getContext().getAssets().open(PATH_MOVEMENT_POINTS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                parsePoint(line);
            }
            reader.close();
            // Mutates the caller's set, so it must be modifiable; the country id itself then
            // counts as a province in the country pass.
            provinces.add(countryIdString);
            parseCountryPoints(provinces, service);
            parsePiratesPoints(countryIdString, service);
            // shutdown accepts no new tasks but lets queued chunks finish. The watcher waits up to
            // an hour, and its finally sets the flag even on timeout or interrupt, while this
            // method returns the complete point map at once.
            service.shutdown();
            new Thread(() -> {
                try {
                    service.awaitTermination(1, TimeUnit.HOURS);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                } finally {
                    pointsLoaded = true;
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(e);
        }
        return points;
    }

    private void parseCountryPoints(Set<String> countryProvinces, ExecutorService service) throws IOException {
        InputStream inputStream = GameEngineController.getContext().getAssets().open(PATH_MOVEMENT_LINES);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<String> listLines = new ArrayList<>();

        String line;
        int i = 0;
        int chunkSize = 1_000;
        while ((line = reader.readLine()) != null) {
            i++;
            listLines.add(line);
            // i exceeds chunkSize only after 1001 lines, so full chunks hold 1001 lines; ready()
            // returning false flushes a shorter chunk, which submits whatever is left at the end.
            if (i > chunkSize || !reader.ready()) {
                // The lambda needs an effectively final variable and listLines is reassigned, so
                // each chunk is captured through this copy.
                List<String> cloneList = new ArrayList<>(listLines);
                service.submit(() -> parseLines(cloneList, countryProvinces));
                listLines = new ArrayList<>();
                i = 0;
            }
        }
        reader.close();
    }

    private void parsePiratesPoints(String countryId, ExecutorService service) throws IOException {
        InputStream inputStream = GameEngineController.getContext().getAssets().open(PATH_MOVEMENT_LINES);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<String> listLines = new ArrayList<>();

        String line;
        int i = 0;
        int chunkSize = 1_000;
        while ((line = reader.readLine()) != null) {
            i++;
            listLines.add(line);
            if (i > chunkSize || !reader.ready()) {
                List<String> cloneList = new ArrayList<>(listLines);
                service.submit(() -> parsePirateLines(cloneList, countryId));
                listLines = new ArrayList<>();
                i = 0;
            }
        }
        reader.close();
    }

    public void updatePointsList(List<Pair<String, Integer>> linesOldList, int countryId, ConfirmPositive confirmPositive) {
        // The caller's list becomes the target, so new matches are appended to it in place.
        lines = linesOldList;
        getMaxThreads();
        ExecutorService service = Executors.newFixedThreadPool(MAX_THREADS);
        try {
            // Only lines touching the country id are added here, and no pirate pass runs.
            Set<String> countryProvinces = Collections.singleton(String.valueOf(countryId));
            // Tasks lock this instance rather than lines, so holding lines while waiting does not
            // block them. onPositive runs only after every chunk has been parsed.
            synchronized (lines) {
                parseCountryPoints(countryProvinces, service);
                service.shutdown();
                while (!service.awaitTermination(2, TimeUnit.SECONDS)) {
                    // keep waiting until all submitted chunks have finished
                }
                if (confirmPositive != null) {
                    confirmPositive.onPositive();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new Error(e);
        }
    }

    private void parsePoint(String line) {
        int indexFirstComma = line.indexOf(',');
        int indexLastComma = line.lastIndexOf(',');
        String name = line.substring(0, indexFirstComma);
        // "A12,340,560" becomes Point A12 at (340, 560); x is everything between the first and
        // last comma.
        int x = Integer.valueOf(line.substring(indexFirstComma + 1, indexLastComma));
        int y = Integer.valueOf(line.substring(indexLastComma + 1));
        points.put(name, new Point(name, x, y));
    }

    /**
     * Synchronized on this instance, so chunks from all pool threads append to the unsynchronized
     * ArrayList one at a time, in no fixed chunk order.
     */
    private synchronized void parseLines(List<String> listLines, Set<String> provinces) {
        for (String line : listLines) {
            parseLine(line, provinces);
        }
    }

    private void parseLine(String line, Set<String> provinces) {
        int indexFirstComma = line.indexOf(',');
        int indexSecondStage = line.indexOf('_');
        // For "12_3,45_6,78" the first id is "12" (before the first underscore) and the second is
        // "45" (from after the first comma up to the last underscore).
        int indexThirdStage = line.lastIndexOf('_');
        String firstProvinceId = line.substring(0, indexSecondStage);
        String secondProvinceId = line.substring(indexFirstComma + 1, indexThirdStage);
        for (String myProvinceId : provinces) {
            if (firstProvinceId.equals(myProvinceId) ||
                    secondProvinceId.equals(myProvinceId)) {
                parse(line);
                return;
            }
        }
    }

    /**
     * Locks the same instance as parseLines, so pirate chunks and country chunks never append at
     * the same time.
     */
    private synchronized void parsePirateLines(List<String> listLines, String countryId) {
        for (String line : listLines) {
            parsePirateLine(line, countryId);
        }
    }

    private void parsePirateLine(String line, String countryId) {
        int indexFirstComma = line.indexOf(',');
        int indexSecondStage = line.indexOf('_');
        int indexThirdStage = line.lastIndexOf('_');
        String firstCountryId = line.substring(0, indexSecondStage);
        String secondCountryId = line.substring(indexFirstComma + 1, indexThirdStage);
        // Matches when either endpoint equals the country id, using the same id extraction as
        // parseLine.
        if (firstCountryId.equals(countryId)) {
            parse(line);
        } else if (secondCountryId.equals(countryId)) {
            parse(line);
        }
    }

    private void parse(String line) {
        // "12_3,45_6,78" is stored as ("12_3,45_6", 78); a non-integer after the last comma throws
        // NumberFormatException inside the pool task.
        int indexLastComma = line.lastIndexOf(',');
        lines.add(new Pair<>(line.substring(0, indexLastComma),
                Integer.valueOf(line.substring(indexLastComma + 1))));
    }
}
