/*
 * Generates a coupon's codes in batches of up to m_batchSize, stores for each batch only its seed,
 * code counts and anchor characters, and later regenerates those codes to export one page of them
 * or to check a single code. The constructor splits the code format into charset positions and
 * fixes the coupon id piece. generateCodes plans batches so that each batch owns its own
 * characters at a few anchor positions, then persists each batch with a fresh 48-bit seed.
 * exportCodes and isValid load the stored batches in batch number order and replay
 * java.util.Random from each seed through getCodeString, so the format, policy, charsets and batch
 * size must match those used at generation.
 */
package com.pelmevel.ypm.business.coupon.gen;

import com.pelmevel.shared.dbclasses.YPM_Coupon_CodeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Coupon_Code_BatchDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Coupon_Code;
import com.pelmevel.shared.dbi.YPM_Coupon_Code_Batch;
import com.pelmevel.shared.dbi.YPM_Coupon_Policy;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Instance state is filled by the constructor and by generateCodes or the first loadBatches, and
 * m_batches is reused afterwards, so one instance serves one coupon and is not synchronized.
 */
public class YPMCouponCodeGeneratorManagerImpl implements YPMCouponCodeGeneratorManager 
{
    private static final YFCLogCategory _cat = YFCLogCategory.instance(YPMCouponCodeGeneratorManagerImpl.class);

    /** Source of batch seeds; java.util.Random only uses the low 48 bits of a seed. */
    private static final SecureRandom SEED_SOURCE = new SecureRandom();
    /**
     * Keeps the low 48 bits, e.g. any nextLong value is cut to a value between 0 and 2^48-1, so
     * two masked seeds that are equal give identical Random sequences.
     */
    private static final long SEED_MASK = (1L << 48) - 1;
    
    /**
     * Codes per generation batch; exportCodes maps page offsets onto stored batches with this
     * value, so it must equal the size used when the batches were generated.
     */
    private int m_batchSize = 1000;
    /**
     * YFSContext instance.
     */
    private final YFSContext m_ctx;

    /**
     * Character set: The key is the char and the value is the set.
     */
    private final Map<Character,String> m_charSetMap;
    
    /**
     * Coupon that we wish to generate codes for.
     */
    private final YPM_Coupon m_coupon;

    /** Coupon ID. */
    private final String m_couponId;

    /** Coupon Format. */
    private final String m_codeFormat;

    /** Coupon Policy. */
    private final YPM_Coupon_Policy m_policy;
    
    /** Total Number of codes that we want to generate. */
    private final int m_numberOfCodes;

    /** Cache the coupon id sub string. */
    private final String m_couponIdSubString;

    /** Coupon code batches. */
    private List<YPM_Coupon_Code_Batch> m_batches = null;

    /**
     * Creates a Coupon Code Generator Manager.
     * @param ctx The YFSContext.
     * @param coupon The Coupon that we wish to generate codes for.
     * @param policy The Coupon Policy which contains the Coupon Format.
     * @param charsetMap The character sets, keyed by their format char.
     */
    public YPMCouponCodeGeneratorManagerImpl(YFSContext ctx, 
                                             YPM_Coupon coupon, 
                                             YPM_Coupon_Policy policy,
                                             Map<Character,String> charsetMap)    {
        // m_charSetMap and m_policy must be assigned before parseCodeFormat and
        // setCouponIdSubString run below, because both read them.
        m_ctx = ctx;
        m_coupon = coupon;
        m_couponId = coupon.getCoupon_ID();
        m_codeFormat = coupon.getCode_Format();
        m_policy = policy;
        m_numberOfCodes = coupon.getNumber_Of_Codes_To_Generate().intValue();
        m_charSetMap = charsetMap;
        
        // Builds m_subMap and m_subMapKeyList, which every generation, export and validation step
        // depends on.
        parseCodeFormat(m_codeFormat);
        m_couponIdSubString = setCouponIdSubString(m_couponId);
    }


    /**
     * initializeBatches must run first because generateBatches seeds, fills and persists the batch
     * objects it creates in m_batches.
     */
    public void generateCodes()   {
        final String method = "generateCodes";
        _cat.beginTimer(method);
        try {
            initializeBatches();
            generateBatches();
        }
        finally {
            _cat.endTimer(method);
        }

    }
    
    
    
    

    /**
     * batchNumber is 1-based: page n covers codes (n-1)*exportBatchSize up to n*exportBatchSize-1
     * in the order they were first generated.
     */
    public void exportCodes(int batchNumber, int exportBatchSize, 
                            YFCElement parentElem,YFCElement templateElem) {
        final String method = "exportCodes";
        boolean noTemplate = false;
        _cat.beginTimer(method);
        try {
            // Codes are only exported once generation has completed; otherwise parentElem is left
            // untouched.
            if (!"COMPLETED".equalsIgnoreCase(m_coupon.getGeneration_Status())) {
                return;
            }
        
            // A void template means every attribute is written; a template without a
            // CouponCodeList child returns before anything is added.
            if (YFCCommon.isVoid(templateElem))    
                noTemplate = true;            

            templateElem = noTemplate ? null
                                      : templateElem.getChildElement("CouponCodeList");
                                      
            if (!noTemplate && YFCCommon.isVoid(templateElem)) {
                return;
            }
            
            
            loadBatches();
            
            YFCElement codeListElem = parentElem.createChild("CouponCodeList");
            int totalNumberOfCodes = m_coupon.getNumber_Of_Codes_To_Generate().intValue();
            // Rounds up, e.g. 2500 codes with exportBatchSize 1000 give 3 export pages.
            int totalExportBatches = (int) Math.ceil((double) totalNumberOfCodes / exportBatchSize);
            
            // Set Attributes.
            if (noTemplate || templateElem.hasAttribute("TotalCodes"))
                codeListElem.setAttribute("TotalCodes", totalNumberOfCodes);
                
            if (noTemplate || templateElem.hasAttribute("TotalBatches"))
                codeListElem.setAttribute("TotalBatches", totalExportBatches);
                
            if (noTemplate || templateElem.hasAttribute("BatchSize"))    
                codeListElem.setAttribute("BatchSize", exportBatchSize);
                
            if (noTemplate || templateElem.hasAttribute("BatchNumber"))    
                codeListElem.setAttribute("BatchNumber", batchNumber);
    
    
            // Without a CouponCode child in a given template no codes are written, though
            // NumberOfCodesReturned can still be set to 0.
            YFCElement couponCodeTemplate = noTemplate ? null
                                                     : templateElem.getChildElement("CouponCode");
            int numReturned = 0;                                        
            if (noTemplate || !YFCCommon.isVoid(couponCodeTemplate))    {
                // Iterate through batches and give the code string to the Code Exporter.
                int startingCodeNum = (batchNumber - 1) * exportBatchSize;
                // Example: exportBatchSize 300 and batchNumber 5 give startingCodeNum 1200, so
                // startingBatch is 1 and numToSkip is 200, i.e. the page starts at the 201st code
                // of the second stored batch.
                int startingBatch = startingCodeNum / m_batchSize;
                int numToSkip = startingCodeNum - (m_batchSize * startingBatch);
                
                if (_cat.isVerboseEnabled()) {
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: totalcodes=" + totalNumberOfCodes);
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: batchNumber=" + batchNumber);
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: exportBatchSize=" + exportBatchSize);
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: startingCodeNum= " + startingCodeNum);
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: startingBatch=" + startingBatch);
                    if (_cat.isVerboseEnabled())_cat.verbose("exportCodes: numToSkip=" + numToSkip);
                }
                
    
                // A page beyond the last code creates no CouponCode elements and reports 0
                // returned.
                if (startingCodeNum < totalNumberOfCodes)   {
                    CodeExporter codeExporter = new CodeExporter(numToSkip, 
                                                                 exportBatchSize, 
                                                                 codeListElem,
                                                                 couponCodeTemplate);
                    // Each batch is regenerated from its seed and fed to the exporter, which skips
                    // the offset and collects codes, so a page that spans two batches continues
                    // into the next batch until the exporter is full.
                    for (int i=startingBatch;i<m_batches.size();i++) {
                        YPM_Coupon_Code_Batch batch = m_batches.get(i);           
                        createCodesForBatch(batch,codeExporter);
                        if (codeExporter.completed())
                            break;
                    }
                    
                    // Can be less than exportBatchSize on the last page, e.g. 2500 codes and page
                    // 3 of 1000 return 500.
                    numReturned = codeExporter.getActualRetreived();
                }
                
            }
    
            // Set after the loop so the count reflects the codes actually written.
            if (noTemplate || templateElem.hasAttribute("NumberOfCodesReturned"))
                codeListElem.setAttribute("NumberOfCodesReturned", numReturned);            
        }
        finally {
            _cat.endTimer(method);
        }
    }

    /**
     * Validates by regenerating codes rather than by a lookup: it finds the one batch whose anchor
     * characters fit the code, replays that batch's seed and compares each generated code.
     */
    public boolean isValid(String couponCode) {
        final String method = "isValid";
        _cat.beginTimer(method);
        try {
            // The full code is the format length plus the id piece, e.g. format "A#A#" and an id
            // piece of 3 chars need exactly 7 characters.
            if (couponCode == null || 
                couponCode.length() < 1 ||
                couponCode.length() != m_codeFormat.length() + m_couponIdSubString.length()) 
                return false; 
            
            
            // Reuses m_batches if this instance already generated or loaded them.
            loadBatches();
            
            boolean isValid = false;
    
            // Anchor indexes are positions in the format, so the id piece must be cut out before
            // codeGeneratedByBatch indexes into the code.
            String couponCodeWithoutId = removeCouponID(couponCode);
    
                
            YPM_Coupon_Code_Batch batchToUse = null;
            
            // initializeBatches gives batches disjoint anchor choices, so at most one batch
            // matches and the loop stops at the first; a single batch with no anchors matches any
            // code.
            for (YPM_Coupon_Code_Batch batch : m_batches) {
                if (codeGeneratedByBatch(couponCodeWithoutId, batch)) {
                    batchToUse = batch;
                    break;
                }
                
                
            }
    
    
            if (batchToUse != null) {
                // Total_Codes counts every draw made at generation, duplicates included, so
                // replaying that many draws from the same seed reproduces every code the batch
                // produced.
                Random random = new Random(batchToUse.getSeed());
                for (int i=0;i<batchToUse.getTotal_Codes();i++) {
    
                    if (couponCode.equals(getCodeString(random,batchToUse))) {
                        isValid = true;
                        break;
                    }
                    
                }
            }
    
            
            return isValid;
        }
        finally {
            _cat.endTimer(method);
        }
    }


    /**
     * Reverses the id placement of getCodeString: a start index of 0 strips a prefix, a negative
     * one strips a suffix, and a positive one cuts out Coupon_Id_Length chars starting there, e.g.
     * start 2 and length 3 turn "AB123CD" into "ABCD".
     */
    private String removeCouponID(String couponCode) {
        String codeStr = null;
        if (m_policy.getCoupon_Id_Starting_Index() == 0) {
            codeStr = couponCode.substring((int) m_policy.getCoupon_Id_Length());
        }
        else if (m_policy.getCoupon_Id_Starting_Index() < 0) {
            // A negative start index never equals a format position in getCodeString, so the id
            // piece sits at the end of the code.
            codeStr = couponCode.substring(0,couponCode.length() -
                                          (int) m_policy.getCoupon_Id_Length()) ;
        }
        else {
            // Put in the first sub string.
            codeStr = couponCode.substring(0,(int) m_policy.getCoupon_Id_Starting_Index());
            // Now add the second substring.
            codeStr +=couponCode.substring((int) m_policy.getCoupon_Id_Starting_Index() + 
                                          (int) m_policy.getCoupon_Id_Length(),couponCode.length());
        }
        return codeStr;
    }


    /** 
     * Load the batches.
     */
    private void loadBatches() {
        // Loads only once per instance; later calls keep the cached list, even if the stored
        // batches change.
        final String method = "loadBatches";
        _cat.beginTimer(method);
        try {
            if (m_batches != null)
                return;
            // Load the batches.
            YPM_Coupon_Code_BatchDBHome batchDBHome = YPM_Coupon_Code_BatchDBHome.getInstance();
            // Ordered by BatchNumber so that list position equals the 0-based batch number set by
            // generateBatches, which the page arithmetic in exportCodes relies on.
            PLTQueryBuilder batchQuery = new PLTQueryBuilder(batchDBHome,true);
            batchQuery.appendString(batchDBHome.getColumnName("OrganizationCode"),
                                    "=",
                                    m_policy.getOrganization_Code());
            batchQuery.appendAND();
            batchQuery.appendString(batchDBHome.getColumnName("CouponID"),"=",m_couponId);
            batchQuery.appendOrderBy(batchDBHome.getColumnName("BatchNumber"));
            // Integer.MAX_VALUE removes the row cap so every batch of the coupon is returned.
            m_batches = batchDBHome.listWithWhere(m_ctx,batchQuery,Integer.MAX_VALUE);
            if (_cat.isVerboseEnabled()) _cat.verbose("loadBatches: loaded '" + m_batches.size() + "' batches");
        }
        finally {
            _cat.endTimer(method);
        }

    }

 
    /**
     * Get the substring of the coupon id.
     * @param couponId The coupon id
     * @return The substring. 
     */
    private String setCouponIdSubString(String couponId) {
        // Fixes the id piece to exactly Coupon_Id_Length chars: longer ids are truncated and
        // shorter ones are right-padded with the pad char, e.g. length 4 and id "AB" give "AB"
        // plus two pad chars; length 0 gives an empty piece.
        String str = "";
        int length = (int) m_policy.getCoupon_Id_Length();
        if (couponId.length() >= length) {
            str = couponId.substring(0,length);
        }
        else {
            // Pad the string to the desired length.
            str = couponId;
            while (str.length() < length) {
                str += m_policy.getPad_Char();
            }
        }
        return str;    
    }
    /**
     * A code fits a batch only if, at every anchor position of the batch, its character is one of
     * that batch's allowed characters; positions that are not anchors are not checked.
     */
    private boolean codeGeneratedByBatch(String couponCode, YPM_Coupon_Code_Batch batch) {
        boolean match = true;
        List<Integer> anchorIndexes = batch.getAnchorIndexes();        
        for (Integer index : anchorIndexes)    {
            // The format char at this position selects which charset the stored charset indexes
            // refer to.
            char charSet = m_subMap.get(index);
            char couponChar = couponCode.charAt(index);
            if (!couponCharIsInCharSetList(couponChar,charSet,batch.getCharsetIndexList(index))) {
                match = false;
                break;
            }
        }
        
        return match;        
    }
    /**
     * Translates each stored charset index to its character in the given set and compares, e.g.
     * index 3 in a set "0123456789" means '3'.
     */
    private boolean couponCharIsInCharSetList(char couponChar, char charSet,List<Integer> charsetIndexList) {
        boolean match = false;
        for (Integer charsetIndex : charsetIndexList)    {
            if (couponChar == m_charSetMap.get(charSet).charAt(charsetIndex))    {
                match = true;
                break;
            }
        }
        
        return match;
    }
    /**
     * Runs after initializeBatches; each batch gets a new seed different from the previous
     * batch's, its share of the codes, and its draw count, and is then written to the database.
     */
    private void generateBatches() {
        // Now generate the batches.
        long seed = 0;
        for (int i=0,remaining=m_numberOfCodes,count=0;i < m_batches.size();i++,count++) {
            YPM_Coupon_Code_Batch batch = m_batches.get(i);
            // seed starts at 0, so the first batch only has to avoid seed 0.
            seed = getSeed(seed);
            batch.setSeed(seed);
            // Every batch gets m_batchSize codes except possibly the last, e.g. 2500 codes give
            // 1000, 1000 and 500.
            int num = remaining > m_batchSize ? m_batchSize : remaining;            
            remaining = remaining - num;
            batch.setNumber_Of_Codes(num);
            // A dry run with no visitor that only counts draws, including duplicates, so later
            // replays know how far to run.
            int totalCodesGenerated = createCodesForBatch(batch,null);
            // Batch numbers start at 0 and follow list order.
            batch.setBatch_Number(count);
            batch.setTotal_Codes(totalCodesGenerated);
            batch.setBaseValues();
            batch.setCoupon_ID(m_couponId);
            batch.setOrganization_Code(m_policy.getOrganization_Code());
            // Persists the batch with its seed, counts and anchors; nothing is written for a batch
            // whose dry run throws.
            batch.updateRecursive();
            if (_cat.isVerboseEnabled())
                if (_cat.isVerboseEnabled())_cat.verbose("Batch | " + batch.toString());
            
            
        }
        
    }

    /**
     * Draws codes from the batch's seed until Number_Of_Codes distinct ones exist, handing each
     * new code to the visitor in draw order, and returns the total number of draws. Because the
     * Random is seeded the same way each time, generation, export and validation see the same
     * sequence.
     */
    private int createCodesForBatch(YPM_Coupon_Code_Batch batch,CodeVisitor visitor) {
        Set<String> codes = new HashSet<String>((int) batch.getNumber_Of_Codes());
        int consecutiveDuplicateCount = 0;
        int count = 0;
        int totalCodesGenerated = 0;
        Random random = new Random(batch.getSeed());
        while (count < (int) batch.getNumber_Of_Codes()) {
            String code = getCodeString(random,batch);
            totalCodesGenerated++;
            // The set only removes duplicates within one batch; duplicates across batches are
            // prevented by the anchor characters instead.
            if (!codes.contains(code))    {
                codes.add(code);
                count++;
                consecutiveDuplicateCount = 0;
                if (visitor != null)
                    visitor.codeCreated(code);
            }
            else {
                consecutiveDuplicateCount++;
                // More than 1000 duplicate draws in a row end generation with error YPM10171
                // instead of looping, which can happen when a batch's slice of the code space is
                // nearly used up.
                if (consecutiveDuplicateCount > 1000)   {
                    YFCException yex = new YFCException("YPM10171");
                    yex.setAttribute("OrganizationCode",m_coupon.getOrganization_Code());
                    yex.setAttribute("CouponID",m_coupon.getCoupon_ID());
                    yex.setAttribute("NumberOfCodesToGenerate",
                                    m_coupon.getNumber_Of_Codes_To_Generate().toString());
                    yex.setAttribute("CodeFormat",m_coupon.getCode_Format());
                    throw yex;                        
                }
                
            }                
        }
        // Equals Number_Of_Codes plus the number of duplicate draws seen.
        return totalCodesGenerated;
    }
    
 
    /**
     * Builds one code from the format: anchor positions use the batch's allowed characters, other
     * charset positions draw any character of their set, literal format characters are copied, and
     * the id piece goes in at the policy's start index.
     */
    private String getCodeString(Random random, YPM_Coupon_Code_Batch batch) {
        StringBuilder sb = new StringBuilder();
        boolean idAdded = false;        
        for (int i=0;i < m_codeFormat.length();i++)    {
            // Inserted before format position i, so the id piece starts at output position i;
            // removeCouponID relies on this placement.
            if (m_policy.getCoupon_Id_Starting_Index() == i) {
                sb.append(m_couponIdSubString);
                idAdded = true;
            }
            
            // When a position has exactly one allowed character no random number is drawn, so the
            // draw sequence depends on the batch's anchors being the same as at generation.
            if (batch.containsAnchor(i)) {
                List<Integer> charsetIndexes = batch.getCharsetIndexList(i);
                int charSetIndex = charsetIndexes.size() == 1 
                                 ? charsetIndexes.get(0) 
                                 : charsetIndexes.get(random.nextInt(charsetIndexes.size()));                
                char charSet = m_subMap.get(i);
                sb.append(m_charSetMap.get(charSet).charAt(charSetIndex));
            }
            else if (m_subMap.containsKey(i)) {
                char charSet = m_subMap.get(i);                
                int ci = random.nextInt(m_charSetMap.get(charSet).length());
                sb.append(m_charSetMap.get(charSet).charAt(ci));                                
            }
            else {
                // Characters that are not keys of m_charSetMap are copied literally, e.g. the '-'
                // in a format like "AA-##".
                sb.append(m_codeFormat.charAt(i));
            }
                
        }
     
        // A start index that never equals a format position, such as a negative one, puts the id
        // piece at the end.
        if (!idAdded) {
            sb.append(m_couponIdSubString);
        }   
     
        return sb.toString();
    }
        
    /**
     * Draws fresh masked seeds until one differs from lastSeed; only the immediately preceding
     * seed is checked.
     */
    private long getSeed(long lastSeed) {
        long seed = SEED_SOURCE.nextLong() & SEED_MASK;
        // Want to make sure that new seeds are different.
        while (seed == lastSeed) {
            seed = SEED_SOURCE.nextLong() & SEED_MASK;
        }
        return seed;        
    }
    
    /**
     * Splits the requested count into batches and, for more than one batch, chooses anchor
     * positions and gives each batch its own characters there so no two batches can generate the
     * same code.
     */
    private void initializeBatches() {
     
        // Initialize the random var.
        long seed = SEED_SOURCE.nextLong() & SEED_MASK;
        if (_cat.isVerboseEnabled())_cat.verbose("Initialize Batch seed: " + seed);
        // Only drives the anchor character choices below; the code seeds are drawn later by
        // generateBatches.
        Random random = new Random(seed);

  
        // First construct the batches and determine the total number of combinations.
        int numberOfBatches = (int) Math.ceil((double) m_numberOfCodes / m_batchSize);
        // Example: 5000 codes give 5 batches, while 1000 or fewer give one batch with no anchors.
        m_batches = new ArrayList<YPM_Coupon_Code_Batch>(numberOfBatches);
        if (numberOfBatches == 1)    {
            // If we only have 1 batch, we can do some short cuts.
            // We only need 1 batch.
            YPM_Coupon_Code_Batch batch = YPM_Coupon_Code_Batch.newInstance(m_ctx);
            m_batches.add(batch);
        }
        else    {
            // We want to try to go through the remaining string and determine which chars 
            // we want to make anchor chars.
    
            double totalPermutations = getTotalPermutations();
            // Example: format "A#A#" with a 26-char set for 'A' and a 10-char set for '#' gives
            // 26*10*26*10 = 67600 permutations, so 5000 codes give a factor of about 0.074.
            double codeFactor = m_numberOfCodes / totalPermutations;
            
            if (_cat.isVerboseEnabled()) {
                if (_cat.isVerboseEnabled())_cat.verbose("TotalPermutations: " + totalPermutations);
                if (_cat.isVerboseEnabled())_cat.verbose("NumberOfCodes: " + m_numberOfCodes);
                if (_cat.isVerboseEnabled())_cat.verbose("CodeFactor: " + codeFactor);
            }
            
            // Requests needing more than half of all possible codes are refused with error
            // YPM10171 before any batch is built.
            if (m_numberOfCodes > totalPermutations || codeFactor > .5) {
                YFCException yex = new YFCException("YPM10171");
                yex.setAttribute("OrganizationCode",m_coupon.getOrganization_Code());
                yex.setAttribute("CouponID",m_coupon.getCoupon_ID());
                yex.setAttribute("NumberOfCodesToGenerate",m_coupon.getNumber_Of_Codes_To_Generate().toString());
                yex.setAttribute("CodeFormat",m_coupon.getCode_Format());
                yex.setAttribute("TotalPossiblePermutations",Double.toString(totalPermutations));
                throw yex;                    
            }
            
            // Positions with the longest charsets come first, so the fewest anchors are needed.
            Iterator<Integer> it = getAnchorIndexList().iterator();
    
            // Add anchor chars until they allow more batches than needed.
            List<Integer> anchorIndexes = new ArrayList<Integer>(5);
            anchorIndexes.add(it.next());
            
            // Adds anchors until the anchor combinations exceed the batch count; with 5 batches
            // one 26-char anchor is enough since 26 > 5.
            while (getNumberOfPossibleBatches(anchorIndexes) <= numberOfBatches) {
                anchorIndexes.add(it.next());
            }
            
            double possibleBatches = getNumberOfPossibleBatches(anchorIndexes);
            if (_cat.isVerboseEnabled())   {
                if (_cat.isVerboseEnabled())_cat.verbose("PossibleBatches: " + possibleBatches);
                if (_cat.isVerboseEnabled())_cat.verbose("NumberOfBatches: " + numberOfBatches);
                if (_cat.isVerboseEnabled())_cat.verbose("BatchFactor: " + numberOfBatches / possibleBatches);
            }
        
        
            // Size of the code space each anchor choice leaves, e.g. 10*26*10 = 2600 for "A#A#"
            // with one 'A' anchor.
            double permWithOut = getPermutationsWithoutAnchors(anchorIndexes);
        
            // Determine how many times to use the anchor chars.
            // We want 2 times the batch size. 
            int min = 1;
            // Ensures each batch's slice holds more than twice m_batchSize codes, e.g. permWithOut
            // 300 gives min 2000/300+1 = 7, and 7*300 = 2100 exceeds 2000.
            if (permWithOut < m_batchSize * 2)    {
                min = (int) (m_batchSize * 2 / permWithOut) + 1;           
            }
        
            if (_cat.isVerboseEnabled()) {
                if (_cat.isVerboseEnabled())_cat.verbose("PermWithOut: " + permWithOut);
                if (_cat.isVerboseEnabled())_cat.verbose("Min: " + min);
                if (_cat.isVerboseEnabled())_cat.verbose("PermWithOut * min: " + (permWithOut  * min));
            }
          
            // Shared across batches: for each string of earlier anchor characters it records which
            // last-anchor indexes are already taken, so two batches with the same earlier
            // characters get disjoint last-anchor characters.
            Map<String,Set<Integer>> usedCharacterIndexes = 
                new HashMap<String,Set<Integer>>();
            
      
            // Construct batches.
            for (int i=numberOfBatches;i>0;i--) {
                YPM_Coupon_Code_Batch batch= YPM_Coupon_Code_Batch.newInstance(m_ctx);
                // All batches share the same anchor positions but get different allowed characters
                // at them.
                batch.setAnchorIndexes(anchorIndexes);
                m_batches.add(batch);
                
                
                // Fails with YPM10171 if no free anchor characters can be found for this batch.
                if (!getBatchChars(random,0,anchorIndexes,"",batch,usedCharacterIndexes,min))    {
                    YFCException yex = new YFCException("YPM10171");
                    yex.setAttribute("OrganizationCode",m_coupon.getOrganization_Code());
                    yex.setAttribute("CouponID",m_coupon.getCoupon_ID());
                    yex.setAttribute("NumberOfCodesToGenerate",m_coupon.getNumber_Of_Codes_To_Generate().toString());
                    yex.setAttribute("CodeFormat",m_coupon.getCode_Format());
                    yex.setAttribute("TotalPossiblePermutations",Double.toString(totalPermutations));
                    throw yex;
                    
                }
                
            }
        }
        
    }

    /**
     * Get the ordered list of Map keys.
     * @return The ordered list of keys.
     */
    private List<Integer> getAnchorIndexList() {
        // Returns the charset positions in m_subMap order (longest charset first) with each run of
        // equal-length charsets shuffled, e.g. two 26-char positions 0 and 2 may come back as 2,0
        // followed by the 10-char positions in random order. The shuffles use
        // Collections.shuffle's own randomness, not the seeded Random.
        List<Integer> fullList = new ArrayList<Integer>(m_subMap.size());
        List<Integer> subList = new ArrayList<Integer>(m_subMap.size());
        Integer currentLength = null;
        
        for (Integer i : m_subMap.keySet())    {
            if (currentLength != null &&
                m_charSetMap.get(m_subMap.get(i)).length() == currentLength) {
                subList.add(i);
            }
            else {
                // On the first key subList is empty, so this shuffle and addAll do nothing.
                Collections.shuffle(subList);      
                fullList.addAll(subList);
                subList.clear();
                subList.add(i);
                currentLength = m_charSetMap.get(m_subMap.get(i)).length();
            }
        }
        
        // Flushes the final run, which the loop never flushes itself.
        Collections.shuffle(subList);      
        fullList.addAll(subList);                
        return fullList;
    }
    
    /**
     * Recursively picks one random character for each earlier anchor and, at the last anchor,
     * claims at least min still-free characters for the current prefix string; anchors are added
     * to the batch only after the deeper call succeeds. Returns false when no free characters
     * remain for any prefix tried.
     */
    private boolean getBatchChars(Random random, int index, List<Integer> anchorIndexes,
                                  String anchorStr, YPM_Coupon_Code_Batch batch,
                                  Map<String,Set<Integer>> usedCharacterIndexes,
                                  int min)    {
        if (index == anchorIndexes.size() -1)    {
            if (!usedCharacterIndexes.containsKey(anchorStr))
                usedCharacterIndexes.put(anchorStr,new HashSet<Integer>());
            Set<Integer> usedChars = usedCharacterIndexes.get(anchorStr);
            int charsetLength = m_charSetMap.get(m_subMap.get(anchorIndexes.get(index))).length();
            
            // Fails if fewer than min characters are free; if fewer than 2*min are free they all
            // go to this batch so no unusable remainder is left, e.g. 26 chars, min 10, 10 used
            // leaves 16, 16/10 = 1, so all 16 are taken.
            if (usedChars.size() == charsetLength || charsetLength - usedChars.size() < min) {
                // Not enough available chars.
                return false;
            }
            else if ((charsetLength - usedChars.size()) / min < 2) {
                // Put the remaining chars in the list.
                for (int i=0;i<charsetLength;i++) {
                    if (!usedChars.contains(i)) {
                        batch.addAnchor(anchorIndexes.get(index),i);
                        usedChars.add(i);
                    }
                }
                return true;
            }
            else    {
                // Get a random char.
                
                
                for (int j=0;j<min;j++) {
                    Integer indexToUse = null;
                    // Up to 1000 random tries per character; after that the batch keeps whatever
                    // it has claimed so far.
                    for (int i=0;i<1000;i++)    {
                        int ci = random.nextInt(charsetLength);
                        if (!usedChars.contains(ci)) {
                            indexToUse = ci;
                            break;
                        }
                    }
                    
                    if (indexToUse==null)    {
                        break;
                    }
                    batch.addAnchor(anchorIndexes.get(index),indexToUse);
                    usedChars.add(indexToUse);
                    
                }
                
                // Same remainder rule after the random picks: a leftover smaller than 2*min is
                // given to this batch.
                if ((charsetLength - usedChars.size()) / min < 2) {
                    
                    // Put the remaining chars in the list.
                    for (int i=0;i<charsetLength;i++) {
                        if (!usedChars.contains(i)) {
                            batch.addAnchor(anchorIndexes.get(index),i);
                            usedChars.add(i);
                        }
                    }
                    
                }
                
                
                // Fails only if not even one character was claimed at the last anchor.
                if (!batch.containsAnchor(anchorIndexes.get(index))) {
                    return false;
                }
                
            }  
              
        }
        else {
            boolean success = false;
            int count = 0;
            int charSetIndex = -1;
            // Tries up to 999 random characters for this anchor, each with its own prefix string,
            // until the rest of the anchors can be filled.
            while (!success && ++count < 1000) {
                charSetIndex = random.nextInt(m_charSetMap.get(m_subMap
                                                      .get(anchorIndexes.get(index))).length());
                // The prefix string keys usedCharacterIndexes, so its characters identify the
                // choices made at earlier anchors.
                String newAnchorStr = anchorStr + m_charSetMap.get(m_subMap
                                                      .get(anchorIndexes.get(index))).charAt(charSetIndex);
                success = getBatchChars(random,index+1,anchorIndexes,newAnchorStr,batch,
                                        usedCharacterIndexes,min);
            }
            
            if (!success) {
                return false;
            }
            else {
                // Only the last successful character is added, so each earlier anchor has exactly
                // one allowed character per batch.
                batch.addAnchor(anchorIndexes.get(index),charSetIndex);
            }
        }
        
        return true;
    }
    
    /**
     * Retrieves the total number of permutations minus the sub sections being excluded.
     */
    private double getPermutationsWithoutAnchors(List<Integer> anchorIndexes)    {
        double permutations = 1;
        // Multiplies the charset sizes of the non-anchor positions, e.g. 10*26*10 = 2600 when only
        // one 26-char position is an anchor.
        for (Integer index : m_subMapKeyList)    {
            if (!anchorIndexes.contains(index)) {
                permutations = permutations * m_charSetMap
                                               .get(m_subMap.get(index)).length();                
            }
        }
        return permutations;
    }
        
    
    /**
     * Product of the charset sizes at all charset positions; a format with no charset positions
     * gives 1.
     */
    private double getTotalPermutations()    {
        double permutations = 1;
        for (Character c : m_subMap.values())    {
            permutations = permutations * m_charSetMap
                                           .get(c).length();
        }
        return permutations;
        
    }
    
    /**
     * Number of distinct anchor character combinations, i.e. how many batches the chosen anchors
     * could separate.
     */
    private double getNumberOfPossibleBatches(List<Integer> anchorIndexes)    {
        double permutations = 1;
        for (int i=0;i<anchorIndexes.size();i++)    {
            permutations = permutations * m_charSetMap
                                           .get(m_subMap
                                           .get(anchorIndexes.get(i))).length();
        }
        return permutations;
    }
    
    /**
     * Tokenized format
     */
    private Map<Integer,Character> m_subMap = null;
    
    /** Tokenized format as a list. */
    private List<Integer> m_subMapKeyList = null;
    
    /**
     * Parse the code format.
     */
    private void parseCodeFormat(String codeFormat) {
        // Records each format position whose character is a charset key, e.g. "A#-A" gives
        // positions 0, 1 and 3.
        Map<Integer,Character> map = new HashMap<Integer,Character>(codeFormat.length());        
        m_subMapKeyList = new ArrayList<Integer>(map.size());
        
        for (int i=0;i<codeFormat.length();i++) {
            char c = codeFormat.charAt(i);
            if (m_charSetMap.containsKey(c)) {
                map.put(i,c);
                m_subMapKeyList.add(i);
            }
        }
        // The TreeMap orders positions by charset length, longest first, then by position;
        // m_subMapKeyList keeps plain format order.
        m_subMap = new TreeMap<Integer,Character>(new CharSetLengthComp(map,m_charSetMap));
        m_subMap.putAll(map);
    }
    
    /**
     * Orders format positions so that positions whose charset is longer come first, with ties
     * broken by position; it only gives a consistent order for positions present in the given map.
     */
    private static class CharSetLengthComp implements Comparator<Integer> {
        private final Map<Integer,Character> m_map;
        private final Map<Character,String> m_charSetMap;
        
        CharSetLengthComp(Map<Integer,Character> map,Map<Character,String> charSetMap) {
            m_map = map;
            m_charSetMap = charSetMap;
        }
        
        
        public int compare(Integer o1, Integer o2) {
            
            if (m_map.containsKey(o1) && m_map.containsKey(o2)) {
                Character c1 = m_map.get(o1);
                Character c2 = m_map.get(o2);
                if (c1.equals(c2))
                    return o1.compareTo(o2);
                else {
                    // c2 is compared to c1 to sort in descending length, e.g. a 26-char set sorts
                    // before a 10-char set.
                    int cmp = Integer.valueOf(m_charSetMap
                                            .get(c2).length())
                          .compareTo(m_charSetMap
                                                   .get(c1).length());
                    return cmp != 0 ? cmp : o1.compareTo(o2);
                }
                
            }
            else {
                // A position missing from the map is always treated as greater, so m_subMap
                // lookups for non-charset positions find no entry.
                return 1;
            }            
            
        }    
        
        
    

    }

    /**
     * Receives a batch's codes in generation order, skips m_numToSkip of them, then writes up to
     * m_numToGet as CouponCode elements; its counters carry over from one batch to the next.
     */
    private class CodeExporter implements CodeVisitor {
        private int m_numToSkip;
        private int m_numToGet;
        private final YFCElement m_codeListElem;
        private final YFCElement m_couponCodeTemplate;
        private final boolean noTemplate;
        /**
         * Counts the codes written, which can be fewer than requested when the codes run out.
         */
        private int m_actualRetrieved = 0;
        
        CodeExporter(int numToSkip, int numToGet, YFCElement codeListElem,
                     YFCElement couponCodeTemplate) {
            m_numToSkip = numToSkip;
            m_numToGet = numToGet;   
            m_codeListElem = codeListElem;
            m_couponCodeTemplate = couponCodeTemplate;
            noTemplate = couponCodeTemplate == null;
        }
    
        public boolean completed() {
            return m_numToGet <= 0;    
        }
    
        public int getActualRetreived() {
            return m_actualRetrieved;
        }
    
        /**
         * Skipping is finished before any code is taken, so the first page offset is honoured even
         * when it lies deep inside a batch.
         */
        public void codeCreated(String couponCode) {
            if (m_numToSkip > 0) {
                m_numToSkip--;
            }
            else if (m_numToGet > 0) {
                m_numToGet--;    
               m_actualRetrieved++;
               YFCElement codeElem = m_codeListElem.createChild("CouponCode");
    
               if (noTemplate || m_couponCodeTemplate.hasAttribute("CouponID"))
                   codeElem.setAttribute("CouponID",m_couponId);
               
               if (noTemplate || m_couponCodeTemplate.hasAttribute("OrganizationCode"))
                   codeElem.setAttribute("OrganizationCode",m_policy.getOrganization_Code());
               
               if (noTemplate || m_couponCodeTemplate.hasAttribute("CouponCode"))
                   codeElem.setAttribute("CouponCode",couponCode);
               
               // Customer details are looked up only for coupons whose Assigned_Unique_Codes is Y
               // and only when no template is given or the template asks for them.
               if ("Y".equalsIgnoreCase(m_coupon.getAssigned_Unique_Codes())) {
                   if (noTemplate || m_couponCodeTemplate.hasAttribute("CustomerID")
                        || m_couponCodeTemplate.hasAttribute("CustomerContactID"))   {
                       // Runs one database query per exported code; a void result leaves the
                       // customer attributes unset.
                       YPM_Coupon_Code codeObj = getCustomerAssignment(couponCode);
                       if (!YFCCommon.isVoid(codeObj)) {
                           if (noTemplate || m_couponCodeTemplate.hasAttribute("CustomerID"))
                               codeElem.setAttribute("CustomerID",codeObj.getCustomerID());
                           if (noTemplate || m_couponCodeTemplate.hasAttribute("CustomerContactID"))
                               codeElem.setAttribute("CustomerContactID",codeObj.getCustomer_Contact_Id());
                       }
                   }
               }
            }
        }
        
       /**
        * Finds the stored coupon code record matching this organization, coupon id and exact code.
        */
       private YPM_Coupon_Code getCustomerAssignment(String couponCode) {
           YPM_Coupon_CodeDBHome couponCodeHome = YPM_Coupon_CodeDBHome.getInstance();
           PLTQueryBuilder couponQuery = new PLTQueryBuilder(couponCodeHome,true);
           couponQuery.appendString(couponCodeHome.getColumnName("OrganizationCode"),
                                    "=",
                                    m_policy.getOrganization_Code());
           couponQuery.appendAND();
           couponQuery.appendString(couponCodeHome.getColumnName("CouponID"),
                                    "=",
                                    m_couponId);
           couponQuery.appendAND();
           couponQuery.appendString(couponCodeHome.getColumnName("CouponCode"),
                                    "=",
                                    couponCode);
           return couponCodeHome.selectWithWhere(m_ctx,couponQuery);
           
           
       }
    
    }

    /**
     * Callback invoked once for each distinct code createCodesForBatch generates, in draw order.
     */
    private interface CodeVisitor {
        public void codeCreated(String couponCode);
    }
    
}
