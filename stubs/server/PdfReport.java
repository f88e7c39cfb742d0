package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the company server's PDF report maker: one page listing a kept form result
 * (name, submission, time, user, alerts, every value not hidden from the report, media), in
 * Helvetica, written as plain PDF objects with their cross-reference table.
 */
final class PdfReport {

    private static final int MAX_LINES = 48;
    private static final int MAX_CHARS = 95;
    // the app treats a report under 2000 bytes as not made (LibraryUtils.MIN_PDF_SIZE)
    private static final int MIN_SIZE = 2048;

    private PdfReport() {
    }

    static byte[] make(JsonObject result) {
        List<String> lines = new ArrayList<>();
        lines.add("Submission: " + text(result.get("submissionId")));
        lines.add("Form version: " + text(result.get("version")) + "   Reference: " + text(result.get("displayMask")));
        lines.add("Submitted: " + text(result.get("submissionTimeStamp")) + " by " + text(result.get("userName")));
        if (result.has("alerts")) {
            for (JsonElement alert : result.getAsJsonArray("alerts")) {
                JsonObject a = alert.getAsJsonObject();
                lines.add("Alert " + text(a.get("code")) + " (" + text(a.get("alertType")) + "): " + text(a.get("description")));
            }
        }
        lines.add("");
        Set<String> hidden = new HashSet<>();
        if (result.has("hideOnReport")) {
            for (JsonElement key : result.getAsJsonArray("hideOnReport"))
                hidden.add(key.getAsString());
        }
        if (result.has("data"))
            addValues(lines, "", result.getAsJsonObject("data"), hidden);
        if (result.has("media") && result.getAsJsonArray("media").size() > 0)
            lines.add("Media: " + joined(result.getAsJsonArray("media")));

        StringBuilder content = new StringBuilder();
        content.append("BT /F1 16 Tf 50 750 Td (").append(escape(text(result.get("formName")))).append(") Tj ET\n");
        content.append("BT /F1 10 Tf 50 724 Td 14 TL\n");
        for (int i = 0; i < lines.size() && i < MAX_LINES; i++) {
            String line = lines.get(i);
            if (line.length() > MAX_CHARS)
                line = line.substring(0, MAX_CHARS - 3) + "...";
            content.append('(').append(escape(line)).append(") Tj T*\n");
        }
        content.append("ET");

        byte[] pdf = write(content.toString(), text(result.get("formName")));
        if (pdf.length < MIN_SIZE) {
            StringBuilder padding = new StringBuilder("\n%");
            for (int i = pdf.length; i < MIN_SIZE; i++)
                padding.append(' ');
            pdf = write(content + padding.toString(), text(result.get("formName")));
        }
        return pdf;
    }

    /**
     * "key: value" lines; a subform's pages become "key 1 / subKey: value".
     */
    private static void addValues(List<String> lines, String prefix, JsonObject data, Set<String> hidden) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (hidden.contains(e.getKey()))
                continue;
            JsonElement value = e.getValue();
            if (value.isJsonArray() && value.getAsJsonArray().size() > 0 && value.getAsJsonArray().get(0).isJsonObject()
                    && !value.getAsJsonArray().get(0).getAsJsonObject().has("photo")) {
                int page = 1;
                for (JsonElement item : value.getAsJsonArray())
                    addValues(lines, prefix + e.getKey() + " " + page++ + " / ", item.getAsJsonObject(), hidden);
            } else {
                lines.add(prefix + e.getKey() + ": " + (value.isJsonArray() ? joined(value.getAsJsonArray()) : text(value)));
            }
        }
    }

    private static String joined(JsonArray array) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement item : array)
            sb.append(sb.length() > 0 ? ", " : "").append(text(item));
        return sb.toString();
    }

    private static String text(JsonElement value) {
        if (value == null || value.isJsonNull())
            return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * A PDF string body: backslash and brackets escaped, characters outside Latin-1 as "?".
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')')
                sb.append('\\').append(c);
            else if (c < 32 || c > 255)
                sb.append(c == '\t' ? ' ' : '?');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static byte[] write(String content, String title) {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Title (" + escape(title) + ") /Producer (Stand-in server) >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, "%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            put(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        put(out, table.toString());
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
