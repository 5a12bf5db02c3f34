/*
 * Writes map points and ranked movement links to app-private text files. writeMovementsToTxtFile
 * first renames each point id, writes it to MovementPoints.txt and fills pMap. It then builds, for
 * each country index, the candidate links from its three start points to each target's points,
 * sorts them by truncated straight-line length, and writes them with their rank to
 * MovementLines.txt. The link pass reads only pMap, so every point must be processed first.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.libgdx.model.Point;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class WriteMovementLines {

    /**
     * Writes one "id,x,y" line per point to Points.txt in list order, replacing the file.
     */
    public static void writePointsToTxtFile(List<Point> points) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(GameEngineController.getContext().openFileOutput("Points.txt", Context.MODE_PRIVATE));
            for (Point p: points) {
                outputStreamWriter.write(p.pointId +","+ p.x +","+ p.y + "\n");
            }

            outputStreamWriter.close();
        }
        catch (IOException e) {
            KievanLog.error("WriteMovementLines -> ExceptionFile write failed: " + e.toString());
        }
    }

    public static void writeMovementsToTxtFile(List<Point> points) {

        try {
            OutputStreamWriter outputStreamWriterPoints = new OutputStreamWriter(GameEngineController.getContext().openFileOutput("MovementPoints.txt", Context.MODE_PRIVATE));
            OutputStreamWriter outputStreamWriterLines = new OutputStreamWriter(GameEngineController.getContext().openFileOutput("MovementLines.txt", Context.MODE_PRIVATE));

            Map<String, Point> pMap = new HashMap<>();

            new LinkedHashSet<String>();

            for (Point p: points) {
                String result = null;
                // pI is the number before the first underscore, or the whole id when there is
                // none, and ids containing "!" get 0 without parsing. A non-numeric prefix throws
                // NumberFormatException, which propagates out of this method.
                int pI = p.pointId.contains("!") ? 0 : p.pointId.contains("_") ? Integer.valueOf(p.pointId.substring(0, p.pointId.indexOf("_"))) : Integer.valueOf(p.pointId);
                if (p.pointId.contains("!")) {
                    // Drops the first two characters and adds 300, so an id "!!7" becomes "307_0".
                    int i = Integer.valueOf(p.pointId.substring(2)) + 300;
                    result = i + "_0" +","+ p.x +","+ p.y + "\n";
                    pMap.put(i + "_0", p);
                } else if (pI < 500) {
                    // Ids numbered under 500 lose their first character: "012_1" parses to 12 and
                    // is stored as "12_1".
                    result = p.pointId.substring(1) +","+ p.x +","+ p.y + "\n";
                    pMap.put(p.pointId.substring(1), p);
                } else {
                    // Ids of 500 and up are kept unchanged, for example "601_2".
                    result = p.pointId +","+ p.x +","+ p.y + "\n";
                    pMap.put(p.pointId, p);
                }

                outputStreamWriterPoints.write(result);
            }

            List<Line> lines = new ArrayList<>();
            // 0_0-501_0
            // 0_1-501_0
            // 0_2-501_0
            for (int i = 0; i < CountryConstants.names.length; i++) {
                // Each target k from 501 to 536 gets exactly three candidate links, one from each
                // start point i_0, i_1 and i_2, ranked 1 to 3 after sorting.
                for (int k = 501; k <= 536; k++) {
                    // lines is reused for every target, so it must be cleared before each batch.
                    lines.clear();
                    lines.add(new Line(i + "_0", k + "_0", getLength(pMap.get(i + "_0"), pMap.get(k + "_0"))));
                    lines.add(new Line(i + "_1", k + "_0", getLength(pMap.get(i + "_1"), pMap.get(k + "_0"))));
                    lines.add(new Line(i + "_2", k + "_0", getLength(pMap.get(i + "_2"), pMap.get(k + "_0"))));
                    // The shortest link comes first. Lengths are never negative, so the
                    // subtraction cannot overflow, and the stable sort keeps ties in insertion
                    // order.
                    Collections.sort(lines, (o1, o2) -> o1.length - o2.length);
                    writeLines(outputStreamWriterLines, lines);
                }
            }

            // 0_0-600_0
            // 0_1-600_0
            // 0_2-600_0
            for (int i = 0; i < CountryConstants.names.length; i++) {
                for (int k = 600; k <= 674; k++) {
                    // Targets 600 to 674 are skipped unless k_0 exists. Each of k_1 to k_4 that
                    // exists adds three more links, up to fifteen in all.
                    if (pMap.containsKey(k + "_0")) {
                        // start
                        lines.clear();
                        lines.add(new Line(i + "_0", k + "_0", getLength(pMap.get(i + "_0"), pMap.get(k + "_0"))));
                        lines.add(new Line(i + "_1", k + "_0", getLength(pMap.get(i + "_1"), pMap.get(k + "_0"))));
                        lines.add(new Line(i + "_2", k + "_0", getLength(pMap.get(i + "_2"), pMap.get(k + "_0"))));
                        // 1
                        if (pMap.containsKey(k + "_1")) {
                            lines.add(new Line(i + "_0", k + "_1", getLength(pMap.get(i + "_0"), pMap.get(k + "_1"))));
                            lines.add(new Line(i + "_1", k + "_1", getLength(pMap.get(i + "_1"), pMap.get(k + "_1"))));
                            lines.add(new Line(i + "_2", k + "_1", getLength(pMap.get(i + "_2"), pMap.get(k + "_1"))));
                        }
                        // 2
                        if (pMap.containsKey(k + "_2")) {
                            lines.add(new Line(i + "_0", k + "_2", getLength(pMap.get(i + "_0"), pMap.get(k + "_2"))));
                            lines.add(new Line(i + "_1", k + "_2", getLength(pMap.get(i + "_1"), pMap.get(k + "_2"))));
                            lines.add(new Line(i + "_2", k + "_2", getLength(pMap.get(i + "_2"), pMap.get(k + "_2"))));
                        }
                        // 3
                        if (pMap.containsKey(k + "_3")) {
                            lines.add(new Line(i + "_0", k + "_3", getLength(pMap.get(i + "_0"), pMap.get(k + "_3"))));
                            lines.add(new Line(i + "_1", k + "_3", getLength(pMap.get(i + "_1"), pMap.get(k + "_3"))));
                            lines.add(new Line(i + "_2", k + "_3", getLength(pMap.get(i + "_2"), pMap.get(k + "_3"))));
                        }
                        // 4
                        if (pMap.containsKey(k + "_4")) {
                            lines.add(new Line(i + "_0", k + "_4", getLength(pMap.get(i + "_0"), pMap.get(k + "_4"))));
                            lines.add(new Line(i + "_1", k + "_4", getLength(pMap.get(i + "_1"), pMap.get(k + "_4"))));
                            lines.add(new Line(i + "_2", k + "_4", getLength(pMap.get(i + "_2"), pMap.get(k + "_4"))));
                        }
                        // end
                        Collections.sort(lines, (o1, o2) -> o1.length - o2.length);

                        // write
                        writeLines(outputStreamWriterLines, lines);
                    }
                }
            }

            outputStreamWriterPoints.close();
            outputStreamWriterLines.close();
        }
        catch (IOException e) {
            KievanLog.error("WriteMovementLines -> ExceptionFile write failed: " + e.toString());
        }
    }

    /**
     * Euclidean distance truncated to an int, so (0,0) to (3,4) gives 5. If either point is null,
     * the caught exception yields 0, so links with a missing endpoint sort first.
     */
    private static int getLength(Point p1, Point p2) {
        try {
            return (int) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Writes "from,to,rank" for each line, where rank is the 1-based position after sorting; the
     * length itself is not written.
     */
    private static void writeLines(OutputStreamWriter outputStreamWriter, List<Line> lines) throws IOException {
        for (int i = 0; i < lines.size(); i++) {
            String from = lines.get(i).from;
            String to = lines.get(i).to;
            int number = i + 1;
            outputStreamWriter.write(from + "," + to + "," + number + "\n");
        }
    }

    /**
     * A candidate link between two point ids with its truncated length, used only for sorting
     * before writing.
     */
    private static class Line {
        String from;
        String to;
        int length;

        public Line(String from, String to, int length) {
            this.from = from;
            this.to = to;
            this.length = length;
        }
    }
}
