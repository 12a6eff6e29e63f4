/*
 * Splits the characters of an ASCII_CharStream into Token objects, one per getNextToken call, and
 * drops blanks and the kinds flagged in jjtoSkip. Fixed words and punctuation are matched by a
 * chain of per-position switch methods, jjMoveStringLiteralDfa0_0 through
 * jjMoveStringLiteralDfa20_0, which pass along bitmasks of the literal kinds still possible. When
 * that chain can go no further, jjStopStringLiteralDfa_0 picks a resume state and jjMoveNfa_0 runs
 * a set-of-states scan for identifiers, numbers, quoted strings, quoted binary and hex values and
 * "--" comments. Both halves report through the shared fields jjmatchedKind and jjmatchedPos, so
 * the longest match found wins, and getNextToken then backs the stream up over any characters read
 * past it. The round stamps in jjrounds and the two halves of jjstateSet persist between tokens
 * and are reset by ReInit.
 */
package com.sun.wbem.compiler.mib2mof;

/**
 * All scanning state lives in instance fields, so one instance scans one stream at a time; ReInit
 * rebinds it to another stream, and the kind numbers it produces index jjstrLiteralImages,
 * jjtoToken and jjtoSkip.
 */
public class ParserTokenManager implements ParserConstants {
    
    /**
     * Called when the literal matcher stops after consuming positions 0 to pos, with active0 and
     * active1 still naming the literals that were possible: bit k of active0 stands for kind k and
     * bit k of active1 for kind 64+k (for example 0x400L in active0 is kind 10, "::=" in
     * jjstrLiteralImages). Returns the jjMoveNfa_0 state from which the consumed text can keep
     * growing: 9 grows kind 88 and 7 grows kind 87. Returns -1 when it cannot. Where the consumed
     * prefix is already a whole identifier, it also records kind 87 or 88 as a fallback match.
     */
    private final int jjStopStringLiteralDfa_0(int pos, long active0, long active1) {
        switch (pos) {
            case 0:
                if (((active0 & 0xb7df7dfeff6dfb40L) != 0L) ||
                        ((active1 & 0x5b7ee3L) != 0L)) {
                    // With only the first character consumed, the fallback leaves jjmatchedPos at
                    // the 0 that getNextToken set before the scan. A lone "B" at end of input
                    // keeps bits 12 to 14 alive (BEGIN, BIT, BITS), which this mask contains, so
                    // that one letter becomes a kind 88 token.
                    jjmatchedKind = 88;
                    return 9;
                }
                
                // This group falls back to kind 87 and resumes in state 7, the path that
                // jjMoveNfa_0 uses for text starting with a lowercase letter; the other group uses
                // kind 88 and state 9 for text starting with an uppercase letter.
                if (((active0 & 0x4820820100920080L) != 0L) ||
                        ((active1 & 0x24811cL) != 0L)) {
                    jjmatchedKind = 87;
                    return 7;
                }
                
                // A -1 result makes jjMoveNfa_0 start from a state that matches nothing, so only a
                // match recorded before this call can stand; with none, getNextToken reports an
                // error.
                return -1;
                
            case 1:
                // From position 1 on, each fallback also moves jjmatchedPos to pos, because the
                // prefix is now longer than a single character. A branch that returns a state
                // without writing jjmatchedKind, like this one, keeps whatever literal match was
                // already recorded, while still letting the identifier state extend the text into
                // a longer identifier.
                if ((active0 & 0x2000000000000000L) != 0L) {
                    return 9;
                } else if (((active0 & 0x97df7dfeff6dfb40L) != 0L) ||
                        ((active1 & 0x5b7ee3L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 1;
                    return 9;
                } else if (((active0 & 0x4820820100920080L) != 0L) ||
                        ((active1 & 0x24811cL) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 1;
                    return 7;
                }
                
                return -1;
                
            case 2:
                // The mask holds bits 13, 14 and 24. For "BIT " the 'T' case in
                // jjMoveStringLiteralDfa2_0 records kind 13 at position 2 and leaves bit 14 (BITS)
                // alive. The space then fails in jjMoveStringLiteralDfa3_0, so this case returns 9
                // and leaves kind 13 untouched. State 9 rejects the space, and the token is "BIT".
                if ((active0 & 0x1006000L) != 0L) {
                    return 9;
                }
                
                if (((active0 & 0x4820820100920080L) != 0L) ||
                        ((active1 & 0x24811cL) != 0L)) {
                    // The jjmatchedPos guard stops the identifier fallback from overwriting a
                    // literal that was already recorded at this same position; when no match sits
                    // at position 2, the fallback is written as usual.
                    if (jjmatchedPos != 2) {
                        jjmatchedKind = 87;
                        jjmatchedPos = 2;
                    }
                    
                    return 7;
                } else if (((active0 & 0x97df7dfefe6d9b40L) != 0L) ||
                        ((active1 & 0x5b7ee3L) != 0L)) {
                    if (jjmatchedPos != 2) {
                        jjmatchedKind = 88;
                        jjmatchedPos = 2;
                    }
                    
                    return 9;
                }
                
                return -1;
                
            case 3:
                if (((active0 & 0x10000020004000L) != 0L) ||
                        ((active1 & 0x6040L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x97cf7dfede6d9b40L) != 0L) ||
                        ((active1 & 0x5b1ea3L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 3;
                    return 9;
                } else if (((active0 & 0x4820820100920080L) != 0L) ||
                        ((active1 & 0x24011cL) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 3;
                    return 7;
                }
                
                // Returning 7 without a fallback leaves jjmatchedKind as it was, but the lowercase
                // identifier path in jjMoveNfa_0 can still lengthen the text past this point.
                if ((active1 & 0x8000L) != 0L) {
                    return 7;
                }
                
                return -1;
                
            case 4:
                if (((active0 & 0x1000009050001000L) != 0L) ||
                        ((active1 & 0x90000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x87cf7d6e8e6d8b40L) != 0L) ||
                        ((active1 & 0x521ea3L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 4;
                    return 9;
                }
                
                if (((active0 & 0x800000L) != 0L) ||
                        ((active1 & 0x40000L) != 0L)) {
                    return 7;
                }
                
                if (((active0 & 0x4820820100120080L) != 0L) ||
                        ((active1 & 0x20011cL) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 4;
                    return 7;
                }
                
                return -1;
                
            case 5:
                // Same guard as at position 2: a match already recorded at position 5 by
                // jjMoveStringLiteralDfa5_0 survives the fallback, while any earlier, shorter
                // match is replaced by the identifier reading of the six characters.
                if (((active0 & 0x4800820100120080L) != 0L) ||
                        ((active1 & 0x20001cL) != 0L)) {
                    if (jjmatchedPos != 5) {
                        jjmatchedKind = 87;
                        jjmatchedPos = 5;
                    }
                    
                    return 7;
                }
                
                if (((active0 & 0x7c0700000088040L) != 0L) ||
                        ((active1 & 0x680L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x20000000000000L) != 0L) ||
                        ((active1 & 0x100L) != 0L)) {
                    return 7;
                }
                
                if (((active0 & 0x800f0d6e8e650b00L) != 0L) ||
                        ((active1 & 0x521823L) != 0L)) {
                    if (jjmatchedPos != 5) {
                        jjmatchedKind = 88;
                        jjmatchedPos = 5;
                    }
                    
                    return 9;
                }
                
                return -1;
                
            case 6:
                if (((active0 & 0x870f6d4286650b00L) != 0L) ||
                        ((active1 & 0x521823L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 6;
                    return 9;
                }
                
                if (((active0 & 0x80002c08000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x4800820100100080L) != 0L) ||
                        ((active1 & 0x20001cL) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 6;
                    return 7;
                }
                
                if (((active0 & 0x20000L) != 0L)) {
                    return 7;
                }
                
                return -1;
                
            case 7:
                if (((active0 & 0x1000204000800L) != 0L) ||
                        ((active1 & 0x22L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x870e6d4082650300L) != 0L) ||
                        ((active1 & 0x521801L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 7;
                    return 9;
                } else if (((active0 & 0x820100100080L) != 0L) ||
                        ((active1 & 0x20001cL) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 7;
                    return 7;
                }
                
                if (((active0 & 0x4800000000000000L) != 0L)) {
                    return 7;
                }
                
                return -1;
                
            case 8:
                if (((active1 & 0x121001L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x870e6d4082650300L) != 0L) ||
                        ((active1 & 0x400800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 8;
                    return 9;
                }
                
                if (((active0 & 0x20000000000L) != 0L) ||
                        ((active1 & 0x8L) != 0L)) {
                    return 7;
                }
                
                if (((active0 & 0x800100100080L) != 0L) ||
                        ((active1 & 0x200014L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 8;
                    return 7;
                }
                
                return -1;
                
            case 9:
                if (((active0 & 0x800000000080L) != 0L) ||
                        ((active1 & 0x4L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 9;
                    return 7;
                }
                
                if (((active0 & 0xc0082000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x100100000L) != 0L) ||
                        ((active1 & 0x200010L) != 0L)) {
                    return 7;
                }
                
                if (((active0 & 0x870e614000650300L) != 0L) ||
                        ((active1 & 0x400800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 9;
                    return 9;
                }
                
                return -1;
                
            case 10:
                if (((active0 & 0x800000000080L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 10;
                    return 7;
                }
                
                if (((active0 & 0x830e614000410100L) != 0L) ||
                        ((active1 & 0x400800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 10;
                    return 9;
                }
                
                if (((active0 & 0x400000000240200L)  != 0L)) {
                    return 9;
                }
                
                if (((active1 & 0x4L) != 0L)) {
                    return 7;
                }
                
                return -1;
                
            case 11:
                if (((active0 & 0x8200004000410000L) != 0L) ||
                        ((active1 & 0x400000L) != 0L)) {
                    return 9;
                } else if (((active0 & 0x800000000080L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 11;
                    return 7;
                }
                
                if (((active0 & 0x10e610000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 11;
                    return 9;
                }
                
                return -1;
                
            case 12:
                if (((active0 & 0x2000000000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x800000000080L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 12;
                    return 7;
                }
                
                if (((active0 & 0x10c610000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 12;
                    return 9;
                }
                
                return -1;
                
            case 13:
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 13;
                    return 7;
                }
                
                if (((active0 & 0x800000000000L) != 0L)) {
                    return 7;
                }
                
                if (((active0 & 0x10c610000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 13;
                    return 9;
                }
                
                return -1;
                
            case 14:
                if (((active0 & 0x100400000000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0xc210000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 14;
                    return 9;
                }
                
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 14;
                    return 7;
                }
                
                return -1;
                
            case 15:
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 15;
                    return 7;
                }
                
                if (((active0 & 0x10000000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0xc200000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 15;
                    return 9;
                }
                
                return -1;
                
            case 16:
                if (((active0 & 0x8200000000000L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 16;
                    return 7;
                }
                
                if (((active0 & 0x4000000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    jjmatchedKind = 88;
                    jjmatchedPos = 16;
                    return 9;
                }
                
                return -1;
                
            case 17:
                if (((active0 & 0x4000000000100L) != 0L) ||
                        ((active1 & 0x800L) != 0L)) {
                    return 9;
                }
                
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 17;
                    return 7;
                }
                
                return -1;
                
            // Only bit 7, the 21-character "accessible-for-notify", is passed into
            // jjMoveStringLiteralDfa18_0 and later methods, so positions 18 and 19 test nothing
            // else.
            case 18:
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 18;
                    return 7;
                }
                
                return -1;
                
            case 19:
                if (((active0 & 0x80L) != 0L)) {
                    jjmatchedKind = 87;
                    jjmatchedPos = 19;
                    return 7;
                }
                
                return -1;
                
            // No caller in this class passes a position above 19. That is the last position at
            // which the longest literal can stop before it completes at position 20.
            default :
                return -1;
        }
    }
    
    /**
     * Hands control from the literal matcher to jjMoveNfa_0. curChar already holds the character
     * the literal switch could not use, so the scan restarts at pos+1 and examines that same
     * character instead of reading a new one.
     */
    private final int jjStartNfa_0(int pos, long active0, long active1){
        return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0, active1), pos+1);
    }
    /**
     * Records a literal that nothing can extend, such as single punctuation, "::=" or "..".
     * Returns pos+1, the count of characters consumed, which getNextToken compares with
     * jjmatchedPos to decide how far to back up.
     */
    private final int jjStopAtPos(int pos, int kind_) {
        jjmatchedKind = kind_;
        jjmatchedPos = pos;
        return pos + 1;
    }
    /**
     * Records a completed keyword at pos, then reads one more character and lets jjMoveNfa_0
     * continue from the identifier state, so a longer identifier overrides the keyword. For "BEGIN
     * " kind 12 is kept at position 4, because state 9 rejects the space. For "BEGINS" state 9
     * accepts 'S' and records kind 88 at position 5.
     */
    private final int jjStartNfaWithStates_0(int pos, int kind_, int state) {
        jjmatchedKind = kind_;
        jjmatchedPos = pos;
        try {
            // End of input right after the keyword: the recorded keyword stands, and pos+1 tells
            // getNextToken that no extra character was read.
            curChar = input_stream.readChar();
        } catch(java.io.IOException e) {
            return pos + 1;
        }
        return jjMoveNfa_0(state, pos + 1);
    }
    
    /**
     * Dispatches on the first character of the token, which getNextToken left in curChar. Each
     * letter case passes the set of kinds whose literal starts with that letter; for instance 'B'
     * (66) passes 28672 = 0x7000, bits 12 to 14, the kinds of "BEGIN", "BIT" and "BITS". The next
     * method narrows that set one character at a time.
     */
    private final int jjMoveStringLiteralDfa0_0() {
        switch (curChar) {
            
            // Single punctuation needs no lookahead: character 40 is '(' and index 101 of
            // jjstrLiteralImages is "(", so the token is complete after one character.
            case 40:
                return jjStopAtPos(0, 101);
                
            case 41:
                return jjStopAtPos(0, 103);
                
            case 44:
                return jjStopAtPos(0, 97);
                
            // '.' is itself kind 106, so that match is recorded before looking for a second '.'
            // (bit 34 of active1, kind 98 ".."). If another character follows,
            // jjStopStringLiteralDfa_0 finds no identifier path and returns -1, jjMoveNfa_0
            // matches nothing and returns 2, and getNextToken backs up one character to yield ".".
            case 46:
                jjmatchedKind = 106;
                return jjMoveStringLiteralDfa1_0(0L, 0x400000000L);
                
            // ':' starts only "::=" (bit 10) and records no fallback, so a ':' or "::" not
            // followed by the rest of "::=" leaves no match and getNextToken throws TokenMgrError.
            case 58:
                return jjMoveStringLiteralDfa1_0(0x400L, 0L);
                
            case 59:
                return jjStopAtPos(0, 96);
                
            case 60:
                return jjStopAtPos(0, 107);
                
            case 62:
                return jjStopAtPos(0, 108);
                
            // 2880 is 0xB40, bits 6, 8, 9 and 11: ACCESS, AGENT-CAPABILITIES, APPLICATION and
            // AUGMENTS in jjstrLiteralImages.
            case 65:
                return jjMoveStringLiteralDfa1_0(2880L, 0L);
                
            case 66:
                return jjMoveStringLiteralDfa1_0(28672L, 0L);
                
            case 67:
                return jjMoveStringLiteralDfa1_0(98304L, 0L);
                
            case 68:
                return jjMoveStringLiteralDfa1_0(7077888L, 0L);
                
            case 69:
                return jjMoveStringLiteralDfa1_0(251658240L, 0L);
                
            case 70:
                return jjMoveStringLiteralDfa1_0(805306368L, 0L);
                
            case 71:
                return jjMoveStringLiteralDfa1_0(1073741824L, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa1_0(268435456000L, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa1_0(274877906944L, 0L);
                
            case 77:
                return jjMoveStringLiteralDfa1_0(137988709285888L, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa1_0(8725724278030336L, 0L);
                
            case 79:
                // A mask with bit 63 set prints as a negative long; it is still just a set of kind
                // bits, here including kind 63 "ORGANIZATION" among the words starting with 'O'.
                return jjMoveStringLiteralDfa1_0(-5206161169240293376L, 0L);
                
            // Letters from 'R' up start only kinds of 64 and above, so their sets go in active1;
            // 'R' passes 3, bits 0 and 1, which are kinds 64 "REFERENCE" and 65 "REVISION".
            case 82:
                return jjMoveStringLiteralDfa1_0(0L, 3L);
                
            case 83:
                return jjMoveStringLiteralDfa1_0(0L, 1760L);
                
            case 84:
                return jjMoveStringLiteralDfa1_0(0L, 30720L);
                
            case 85:
                return jjMoveStringLiteralDfa1_0(0L, 196608L);
                
            case 86:
                return jjMoveStringLiteralDfa1_0(0L, 1572864L);
                
            case 87:
                return jjMoveStringLiteralDfa1_0(0L, 4194304L);
                
            case 91:
                return jjStopAtPos(0, 99);
                
            case 93:
                return jjStopAtPos(0, 100);
                
            // Lowercase first letters start the lowercase literals, whose completions and
            // fallbacks resume in state 7 rather than 9, for example 'a' (97) passes bit 7,
            // "accessible-for-notify".
            case 97:
                return jjMoveStringLiteralDfa1_0(128L, 0L);
                
            case 99:
                return jjMoveStringLiteralDfa1_0(131072L, 0L);
                
            case 100:
                return jjMoveStringLiteralDfa1_0(1048576L, 0L);
                
            case 101:
                return jjMoveStringLiteralDfa1_0(8388608L, 0L);
                
            case 105:
                return jjMoveStringLiteralDfa1_0(4294967296L, 0L);
                
            case 109:
                return jjMoveStringLiteralDfa1_0(2199023255552L, 0L);
                
            case 110:
                return jjMoveStringLiteralDfa1_0(9147936743096320L, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa1_0(5188146770730811392L, 0L);
                
            case 114:
                return jjMoveStringLiteralDfa1_0(0L, 0x1cL);
                
            case 115:
                return jjMoveStringLiteralDfa1_0(0L, 0x100L);
                
            case 116:
                return jjMoveStringLiteralDfa1_0(0L, 0x8000L);
                
            case 118:
                return jjMoveStringLiteralDfa1_0(0L, 0x40000L);
                
            case 119:
                return jjMoveStringLiteralDfa1_0(0L, 0x200000L);
                
            case 123:
                return jjStopAtPos(0, 104);
                
            case 124:
                return jjStopAtPos(0, 102);
                
            case 125:
                return jjStopAtPos(0, 105);
                
            default :
                // Digits, quotes, '-' and letters that begin no literal go straight to start state
                // 5 of jjMoveNfa_0 at position 0, where the first character is examined.
                return jjMoveNfa_0(5, 0);
        }
    }
    /**
     * Reads the second character and passes the set of kinds that have it at position 1;
     * jjMoveStringLiteralDfa2_0 intersects that with the first-character set, so only literals
     * matching both characters survive.
     */
    private final int jjMoveStringLiteralDfa1_0(long active0, long active1) {
        try {
            curChar = input_stream.readChar();
        } catch(java.io.IOException e) {
            // At end of input only one character was consumed. jjStopStringLiteralDfa_0 records
            // any identifier fallback, for example kind 88 for a lone "B", and 1 is returned as
            // the count read.
            jjStopStringLiteralDfa_0(0, active0, active1);
            return 1;
        }
        switch(curChar) {
            
            // A second '.' completes ".." only if the first character was '.', the only case that
            // passes bit 34 of active1.
            case 46:
                if ((active1 & 0x400000000L) != 0L)
                    return jjStopAtPos(1, 98);
                
                break;
                
            case 58:
                // Passing 0x400 again keeps "::=" alive only when the first character was also
                // ':'.
                return jjMoveStringLiteralDfa2_0(active0, 0x400L, active1, 0L);
                
            case 65:
                return jjMoveStringLiteralDfa2_0(active0, 6322460295168L, active1, 1572864L);
                
            case 66:
                return jjMoveStringLiteralDfa2_0(active0, 558446353793941504L, active1, 0L);
                
            case 67:
                return jjMoveStringLiteralDfa2_0(active0, 1152921504606847040L, active1, 0L);
                
            case 68:
                return jjMoveStringLiteralDfa2_0(active0, 0x80000000L, active1, 0L);
                
            case 69:
                return jjMoveStringLiteralDfa2_0(active0, 2887680L, active1, 2083L);
                
            // "OF" (bit 61) completes at the second character; the scan then goes on in state 9,
            // so text such as "OFS" becomes an identifier instead.
            case 70:
                if ((active0 & 0x2000000000000000L) != 0L)
                    return jjStartNfaWithStates_0(1, 61, 9);
                
                break;
                
            case 71:
                return jjMoveStringLiteralDfa2_0(active0, 0x100L, active1, 0L);
                
            case 72:
                return jjMoveStringLiteralDfa2_0(active0, 0x8000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa2_0(active0, 8796097241088L, active1, 0x40L);
                
            case 77:
                return jjMoveStringLiteralDfa2_0(active0, 60129542144L, active1, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa2_0(active0, 206208761856L, active1, 196608L);
                
            case 79:
                return jjMoveStringLiteralDfa2_0(active0, 4345269953036288L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa2_0(active0, 0x200L, active1, 0L);
                
            case 82:
                return jjMoveStringLiteralDfa2_0(active0, -9223372035244163072L, active1, 4206592L);
                
            case 84:
                return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 0x280L);
                
            case 85:
                return jjMoveStringLiteralDfa2_0(active0, 4503599627372544L, active1, 0L);
                
            case 88:
                return jjMoveStringLiteralDfa2_0(active0, 201326592L, active1, 0L);
                
            case 89:
                return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 0x4400L);
                
            case 97:
                return jjMoveStringLiteralDfa2_0(active0, 2199023255552L, active1, 262144L);
                
            case 98:
                return jjMoveStringLiteralDfa2_0(active0, 0x0800000000000000L, active1, 0L);
                
            case 99:
                return jjMoveStringLiteralDfa2_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 100:
                return jjMoveStringLiteralDfa2_0(active0, 0x0000000100000000L, active1, 0L);
                
            case 101:
                return jjMoveStringLiteralDfa2_0(active0, 0x0000000000100000L, active1, 0x1cL);
                
            case 109:
                return jjMoveStringLiteralDfa2_0(active0, 0x0000000000800000L, active1, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa2_0(active0, 140737488355328L, active1, 0L);
                
            case 112:
                return jjMoveStringLiteralDfa2_0(active0, 4611686018427387904L, active1, 0L);
                
            case 114:
                return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 2097152L);
                
            case 116:
                return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 0x100L);
                
            case 117:
                return jjMoveStringLiteralDfa2_0(active0, 9007199254872064L, active1, 0L);
                
            case 121:
                return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 0x8000L);
                
            default :
                break;
        }
        // No literal has this second character, so control falls back with position 0: only the
        // first character counts as consumed, and jjMoveNfa_0 re-examines curChar as the second.
        return jjStartNfa_0(0, active0, active1);
    }
    /**
     * The &= step keeps only kinds alive before this character (old0, old1) that also have the
     * just-read character at position 1 (active0, active1). If none survive, no literal fits, and
     * control falls back at position 0 with the previous set, so jjMoveNfa_0 re-examines that
     * character. Later methods up to jjMoveStringLiteralDfa17_0 repeat this pattern with their
     * positions shifted by one.
     */
    private final int jjMoveStringLiteralDfa2_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(0, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(1, active0, active1);
            return 2;
        }
        switch(curChar) {
            
            // '=' completes "::=" (kind 10) at position 2, a literal with no longer form and no
            // identifier path, hence jjStopAtPos.
            case 61:
                if ((active0 & 0x400L) != 0L)
                    return jjStopAtPos(2, 10);
                
                break;
                
            case 65:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 4224L);
                
            case 67:
                return jjMoveStringLiteralDfa3_0(active0, 549755813952L, active1, 0L);
                
            case 68:
                // 'D' after "EN" completes kind 24 "END", which no longer literal continues, so
                // the scan goes straight to state 9 to see whether an identifier extends it.
                if ((active0 & 0x1000000L) != 0L)
                    return jjStartNfaWithStates_0(2, 24, 9);
                return jjMoveStringLiteralDfa3_0(active0, 123214021787648L, active1, 0L);
                
            case 69:
                return jjMoveStringLiteralDfa3_0(active0, 2147483904L, active1, 0L);
                
            case 70:
                return jjMoveStringLiteralDfa3_0(active0, 786432L, active1, 0x1L);
                
            case 71:
                return jjMoveStringLiteralDfa3_0(active0, -9223372036854769664L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 4390912L);
                
            case 74:
                return jjMoveStringLiteralDfa3_0(active0, 558446353793941504L, active1, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa3_0(active0, 4503599895805952L, active1, 524288L);
                
            case 78:
                return jjMoveStringLiteralDfa3_0(active0, 9895604715520L, active1, 0x400L);
                
            case 79:
                return jjMoveStringLiteralDfa3_0(active0, 1610645504L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa3_0(active0, 60330869248L, active1, 16384L);
                
            case 81:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 32L);
                
            case 82:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 1049088L);
                
            case 83:
                return jjMoveStringLiteralDfa3_0(active0, 274884198400L, active1, 0L);
                
            // 'T' completes "BIT" (kind 13) but "BITS" may still follow, so the match is recorded
            // without returning and the scan continues. If 'S' does not come,
            // jjStopStringLiteralDfa_0 at position 2 leaves kind 13 in place.
            case 84:
                if ((active0 & 0x2000L) != 0L) {
                    jjmatchedKind = 13;
                    jjmatchedPos = 2;
                }
                return jjMoveStringLiteralDfa3_0(active0, 1157143766730031104L, active1, 0L);
                
            case 85:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 8192L);
                
            case 86:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 2L);
                
            case 88:
                return jjMoveStringLiteralDfa3_0(active0, 4398046511104L, active1, 2048L);
                
            case 90:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 64L);
                
            case 97:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 28L);
                
            case 99:
                return jjMoveStringLiteralDfa3_0(active0, 128L, active1, 0L);
                
            case 101:
                return jjMoveStringLiteralDfa3_0(active0, 4294967296L, active1, 0L);
                
            case 105:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 2097152L);
                
            case 108:
                return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 262144L);
                
            case 109:
                return jjMoveStringLiteralDfa3_0(active0, 9007199254740992L, active1, 0L);
                
            case 110:
                return jjMoveStringLiteralDfa3_0(active0, 2199023255552L, active1, 0L);
                
            case 112:
                return jjMoveStringLiteralDfa3_0(active0, 9437184L, active1, 32768L);
                
            case 114:
                return jjMoveStringLiteralDfa3_0(active0, 131072L, active1, 256L);
                
            case 115:
                return jjMoveStringLiteralDfa3_0(active0, 576460752303423488L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa3_0(active0, 4611826755915743232L, active1, 0L);
                
            default :
                break;
        }
        // No literal has this third character; fall back at position 1, so jjMoveNfa_0 re-examines
        // the character just read.
        return jjStartNfa_0(1, active0, active1);
    }
    /**
     * Third step of the same scheme: narrows by the character at position 3, completes
     * four-character literals, and falls back at position 2 when nothing is left.
     */
    private final int jjMoveStringLiteralDfa3_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(1, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(2, active0, active1);
            // End of input after three characters: the position 2 fallback is recorded and 3
            // returned.
            return 3;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa4_0(active0, 153931627888640L, active1, 0L);
                
            case 65:
                return jjMoveStringLiteralDfa4_0(active0, -9223090561878065152L, active1, 0L);
                
            case 67:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000200000L, active1, 0L);
                
            case 68:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000010000000000L, active1, 0L);
                
            // "SIZE" (70), "TRUE" (77) and "TYPE" (78) each complete with 'E' at position 3, so
            // whichever bit is still alive picks the kind. Otherwise the longer literals with an
            // 'E' there continue.
            case 69:
                if ((active1 & 0x40L) != 0L)
                    return jjStartNfaWithStates_0(3, 70, 9);
                else if ((active1 & 0x2000L) != 0L)
                    return jjStartNfaWithStates_0(3, 77, 9);
                else if ((active1 & 0x4000L) != 0L)
                    return jjStartNfaWithStates_0(3, 78, 9);
                return jjMoveStringLiteralDfa4_0(active0, 1711368064592773184L, active1, 0x1L);
                
            case 73:
                return jjMoveStringLiteralDfa4_0(active0, 3940649674248192L, active1, 1049090L);
                
            case 76:
                // "NULL" (kind 52) completes here; the uppercase identifier state then gets a
                // chance to extend it.
                if ((active0 & 0x10000000000000L) != 0L)
                    return jjStartNfaWithStates_0(3, 52, 9);
                return jjMoveStringLiteralDfa4_0(active0, 25836913152L, active1, 0L);
                
            case 77:
                if ((active0 & 0x20000000L) != 0L)
                    return jjStartNfaWithStates_0(3, 29, 9);
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000000800L, active1, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa4_0(active0, 2147483904L, active1, 0L);
                
            case 79:
                return jjMoveStringLiteralDfa4_0(active0, 34493956096L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000400000L, active1, 0x1000L);
                
            case 82:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000008000000000L, active1, 0L);
                
            case 83:
                if ((active0 & 0x4000L) != 0L)
                    return jjStartNfaWithStates_0(3, 14, 9);
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000010000000L, active1, 0L);
                
            case 84:
                return jjMoveStringLiteralDfa4_0(active0, 274877972480L, active1, 4263040L);
                
            case 85:
                return jjMoveStringLiteralDfa4_0(active0, 123146376052736L, active1, 524320L);
                
            case 86:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000080000L, active1, 0x20000L);
                
            case 98:
                return jjMoveStringLiteralDfa4_0(active0, 0x0020000000000000L, active1, 0L);
                
            case 100:
                return jjMoveStringLiteralDfa4_0(active0, 2199023255552L, active1, 0x1cL);
                
            // Lowercase "type" (kind 79) completes here, and the scan continues in state 7, the
            // lowercase identifier path, not state 9.
            case 101:
                if ((active1 & 0x8000L) != 0L)
                    return jjStartNfaWithStates_0(3, 79, 7);
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 105:
                return jjMoveStringLiteralDfa4_0(active0, 0x4000000000000000L, active1, 0x100L);
                
            case 110:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000100000000L, active1, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa4_0(active0, 0x0800000000000000L, active1, 0L);
                
            case 114:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000120000L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000800000L, active1, 0x200000L);
                
            case 117:
                return jjMoveStringLiteralDfa4_0(active0, 0x0000000000000000L, active1, 0x40000L);
                
            default :
                break;
        }
        return jjStartNfa_0(2, active0, active1);
    }
    /**
     * Fifth-character step. Example at end of input: "BEGI" reaches here with bit 12 alive. The
     * read fails, jjStopStringLiteralDfa_0 at position 3 records kind 88 there, 4 is returned, and
     * getNextToken gives the identifier "BEGI" with no backup.
     */
    private final int jjMoveStringLiteralDfa4_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(2, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(3, active0, active1);
            return 4;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa5_0(active0, 274877906944L, active1, 0x101cL);
                
            case 65:
                return jjMoveStringLiteralDfa5_0(active0, 14293651750912L, active1, 1049600L);
                
            case 67:
                return jjMoveStringLiteralDfa5_0(active0, 558446353793974272L, active1, 0L);
                
            case 69:
                if ((active0 & 0x10000000L) != 0L)
                    return jjStartNfaWithStates_0(4, 28, 9);
                else if ((active1 & 0x80000L) != 0L)
                    return jjStartNfaWithStates_0(4, 83, 9);
                return jjMoveStringLiteralDfa5_0(active0, 0x0000000000000800L, active1, 4325408L);
                
            case 70:
                return jjMoveStringLiteralDfa5_0(active0, 3940649673949184L, active1, 0L);
                
            case 71:
                return jjMoveStringLiteralDfa5_0(active0, 0x0000002000000000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa5_0(active0, 25836913152L, active1, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa5_0(active0, 123145306505216L, active1, 0L);
                
            case 78:
                // 'N' after "BEGI" completes kind 12 "BEGIN" at position 4.
                if ((active0 & 0x1000L) != 0L)
                    return jjStartNfaWithStates_0(4, 12, 9);
                return jjMoveStringLiteralDfa5_0(active0, -9223372036854513664L, active1, 0x200L);
                
            case 79:
                if ((active0 & 0x8000000000L) != 0L)
                    return jjStartNfaWithStates_0(4, 39, 9);
                break;
                
            case 80:
                if ((active0 & 0x40000000L) != 0L)
                    return jjStartNfaWithStates_0(4, 30, 9);
                break;
                
            case 82:
                return jjMoveStringLiteralDfa5_0(active0, 34529607680L, active1, 0x1L);
                
            case 83:
                if ((active1 & 0x10000L) != 0L)
                    return jjStartNfaWithStates_0(4, 80, 9);
                return jjMoveStringLiteralDfa5_0(active0, 0x0000000000000040L, active1, 0x2L);
                
            case 84:
                if ((active0 & 0x1000000000000000L) != 0L)
                    return jjStartNfaWithStates_0(4, 60, 9);
                return jjMoveStringLiteralDfa5_0(active0, 281477124194560L, active1, 0L);
                
            case 85:
                return jjMoveStringLiteralDfa5_0(active0, 0x0000000000000000L, active1, 0x880L);
                
            case 88:
                if ((active0 & 0x1000000000L) != 0L)
                    return jjStartNfaWithStates_0(4, 36, 9);
                break;
                
            case 97:
                return jjMoveStringLiteralDfa5_0(active0, 142936511610880L, active1, 0L);
                
            case 101:
                if ((active1 & 0x40000L) != 0L)
                    return jjStartNfaWithStates_0(4, 82, 7);
                return jjMoveStringLiteralDfa5_0(active0, 9007199255920640L, active1, 0x200000L);
                
            case 108:
                return jjMoveStringLiteralDfa5_0(active0, 576460752303423488L, active1, 0L);
                
            case 110:
                return jjMoveStringLiteralDfa5_0(active0, 0x0000000000000000L, active1, 0x100L);
                
            case 111:
                return jjMoveStringLiteralDfa5_0(active0, 4611686018427387904L, active1, 0L);
                
            case 115:
                return jjMoveStringLiteralDfa5_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa5_0(active0, 4294967296L, active1, 0L);
                
            // "empty" (kind 23) completes at position 4; as a lowercase literal it continues in
            // state 7.
            case 121:
                if ((active0 & 0x800000L) != 0L)
                    return jjStartNfaWithStates_0(4, 23, 7);
                break;
                
            default :
                break;
        }
        return jjStartNfa_0(3, active0, active1);
    }
    /**
     * Sixth-character step, completing six-character literals and falling back at position 4 when
     * nothing remains.
     */
    private final int jjMoveStringLiteralDfa5_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(3, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(4, active0, active1);
            return 5;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000100L, active1, 0x600000L);
                
            case 65:
                return jjMoveStringLiteralDfa6_0(active0, 4194304L, active1, 0x800L);
                
            case 66:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000000L, active1, 0x100000L);
                
            case 67:
                return jjMoveStringLiteralDfa6_0(active0, 13202796642816L, active1, 0x0L);
                
            case 69:
                if ((active0 & 0x8000L) != 0L)
                    return jjStartNfaWithStates_0(5, 15, 9);
                // "MODULE" (kind 44) is recorded at position 5 but the scan goes on, since
                // "MODULE-COMPLIANCE" and "MODULE-IDENTITY" share that prefix. If they fail to
                // match, the recorded kind 44 stands unless an identifier grows longer.
                if ((active0 & 0x100000000000L) != 0L) {
                    jjmatchedKind = 44;
                    jjmatchedPos = 5;
                }
                return jjMoveStringLiteralDfa6_0(active0, 105707735089152L, active1, 0x1L);
                
            case 71:
                if ((active1 & 0x200L) != 0L)
                    return jjStartNfaWithStates_0(5, 73, 9);
                break;
                
            case 73:
                return jjMoveStringLiteralDfa6_0(active0, -9219149910054273024L, active1, 0x2L);
                
            case 76:
                if ((active0 & 0x80000L) != 0L)
                    return jjStartNfaWithStates_0(5, 19, 9);
                break;
                
            case 78:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000800L, active1, 0x20L);
                
            case 80:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000002000000L, active1, 0L);
                
            case 82:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000000L, active1, 0x20000L);
                
            // Both "ACCESS" (6) and "STATUS" (71) end in 'S' at position 5; the surviving bit
            // decides which one was read.
            case 83:
                if ((active0 & 0x40L) != 0L)
                    return jjStartNfaWithStates_0(5, 6, 9);
                else if ((active1 & 0x80L) != 0L)
                    return jjStartNfaWithStates_0(5, 71, 9);
                break;
                
            case 84:
                // "OBJECT" (kind 54) is recorded and the scan continues toward "OBJECTS",
                // "OBJECT-IDENTITY", "OBJECT-GROUP" and "OBJECT-TYPE".
                if ((active0 & 0x40000000000000L) != 0L) {
                    jjmatchedKind = 54;
                    jjmatchedPos = 5;
                }
                return jjMoveStringLiteralDfa6_0(active0, 540433089290043392L, active1, 0x1000L);
                
            case 85:
                return jjMoveStringLiteralDfa6_0(active0, 274877906944L, active1, 0L);
                
            case 88:
                if ((active1 & 0x400L) != 0L)
                    return jjStartNfaWithStates_0(5, 74, 9);
                break;
                
            case 99:
                return jjMoveStringLiteralDfa6_0(active0, 140737489403904L, active1, 0x4L);
                
            case 101:
                return jjMoveStringLiteralDfa6_0(active0, 0x0800000000000000L, active1, 0L);
                
            case 103:
                if ((active1 & 0x100L) != 0L)
                    return jjStartNfaWithStates_0(5, 72, 7);
                break;
                
            case 105:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000100000000L, active1, 0L);
                
            case 110:
                return jjMoveStringLiteralDfa6_0(active0, 4611686018427518976L, active1, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000000L, active1, 0x8L);
                
            case 114:
                if ((active0 & 0x20000000000000L) != 0L)
                    return jjStartNfaWithStates_0(5, 53, 7);
                break;
                
            case 115:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000020000000000L, active1, 0L);
                
            case 119:
                return jjMoveStringLiteralDfa6_0(active0, 0x0000000000000000L, active1, 0x10L);
                
            default :
                break;
        }
        return jjStartNfa_0(4, active0, active1);
    }
    /**
     * Seventh-character step; end of input here falls back at position 5 and returns 6.
     */
    private final int jjMoveStringLiteralDfa6_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(4, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(5, active0, active1);
            return 6;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa7_0(active0, 504508711381762048L, active1, 0L);
                
            case 65:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000200L, active1, 0L);
                
            case 67:
                return jjMoveStringLiteralDfa7_0(active0, 3953843813482752L, active1, 0x20L);
                
            case 68:
                if ((active0 & 0x400000000L) != 0L)
                    return jjStartNfaWithStates_0(6, 34, 9);
                break;
                
            case 70:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000080000000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa7_0(active0, 8657043456L, active1, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000000L, active1, 1050624L);
                
            case 78:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000000L, active1, 0x1L);
                
            case 79:
                return jjMoveStringLiteralDfa7_0(active0, 282574488338432L, active1, 0x2L);
                
            case 80:
                return jjMoveStringLiteralDfa7_0(active0, 274880004096L, active1, 0L);
                
            case 82:
                if ((active0 & 0x2000000000L) != 0L)
                    return jjStartNfaWithStates_0(6, 37, 9);
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000002000000L, active1, 0L);
                
            // "EXPORTS" (27), "IMPORTS" (35) and "OBJECTS" (55) all end with 'S' at position 6, so
            // each bit is tested in turn. The rest continue with the longer words that have an 'S'
            // there.
            case 83:
                if ((active0 & 0x8000000L) != 0L)
                    return jjStartNfaWithStates_0(6, 27, 9);
                else if ((active0 & 0x800000000L) != 0L)
                    return jjStartNfaWithStates_0(6, 35, 9);
                else if ((active0 & 0x80000000000000L) != 0L)
                    return jjStartNfaWithStates_0(6, 55, 9);
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000000L, active1, 4325376L);
                
            case 84:
                return jjMoveStringLiteralDfa7_0(active0, 329728L, active1, 0L);
                
            case 89:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000400000L, active1, 0x1000L);
                
            case 90:
                return jjMoveStringLiteralDfa7_0(active0, 0x8000000000000000L, active1, 0L);
                
            case 97:
                return jjMoveStringLiteralDfa7_0(active0, 4611686018428436480L, active1, 0L);
                
            case 99:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000800000000000L, active1, 0L);
                
            case 102:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000100000000L, active1, 0L);
                
            case 105:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 110:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000000L, active1, 0x8L);
                
            case 111:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000020000000000L, active1, 0x200000L);
                
            case 114:
                return jjMoveStringLiteralDfa7_0(active0, 0x0000000000000000L, active1, 0x14L);
                
            // Lowercase "current" (kind 17) completes at position 6 and continues in state 7.
            case 116:
                if ((active0 & 0x20000L) != 0L)
                    return jjStartNfaWithStates_0(6, 17, 7);
                return jjMoveStringLiteralDfa7_0(active0, 576460752303423488L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(5, active0, active1);
    }
    /**
     * Eighth-character step; falls back at position 6 when no literal has the character just read.
     */
    private final int jjMoveStringLiteralDfa7_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(5, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(6, active0, active1);
            return 7;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa8_0(active0, 4259840L, active1, 0x800L);
                
            case 65:
                return jjMoveStringLiteralDfa8_0(active0, -9219431387180826368L, active1, 0x20000L);
                
            case 67:
                return jjMoveStringLiteralDfa8_0(active0, 35184372088832L, active1, 0x1L);
                
            case 68:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000004000000000L, active1, 0L);
                
            case 69:
                if ((active1 & 0x20L) != 0L)
                    return jjStartNfaWithStates_0(7, 69, 9);
                return jjMoveStringLiteralDfa8_0(active0, 13194139533312L, active1, 0x100000L);
                
            case 71:
                return jjMoveStringLiteralDfa8_0(active0, 0x0200000000000000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa8_0(active0, 72127964963405824L, active1, 0L);
                
            case 78:
                if ((active0 & 0x1000000000000L) != 0L)
                    return jjStartNfaWithStates_0(7, 48, 9);
                else if ((active1 & 0x2L) != 0L)
                    return jjStartNfaWithStates_0(7, 65, 9);
                break;
                
            case 80:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000000000L, active1, 0x1000L);
                
            case 82:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 83:
                if ((active0 & 0x800L) != 0L)
                    return jjStartNfaWithStates_0(7, 11, 9);
                break;
                
            case 84:
                if ((active0 & 0x4000000L) != 0L)
                    return jjStartNfaWithStates_0(7, 26, 9);
                else if ((active0 & 0x200000000L) != 0L)
                    return jjStartNfaWithStates_0(7, 33, 9);
                return jjMoveStringLiteralDfa8_0(active0, 288230376153809408L, active1, 0L);
                
            case 89:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000000000L, active1, 0x400000L);
                
            case 98:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 101:
                if ((active0 & 0x800000000000000L) != 0L)
                    return jjStartNfaWithStates_0(7, 59, 7);
                return jjMoveStringLiteralDfa8_0(active0, 0x0000800000000000L, active1, 0x4L);
                
            case 105:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000100000000L, active1, 0x10L);
                
            case 108:
                if ((active0 & 0x4000000000000000L) != 0L)
                    return jjStartNfaWithStates_0(7, 62, 7);
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000000000L, active1, 0x8L);
                
            case 110:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000000000L, active1, 0x200000L);
                
            case 114:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000020000000000L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa8_0(active0, 0x0000000000100000L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(6, active0, active1);
    }
    /**
     * Ninth-character step; reaching here leaves only literals of at least nine characters alive.
     */
    private final int jjMoveStringLiteralDfa8_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(6, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(7, active0, active1);
            return 8;
        }
        switch(curChar) {
            
            case 65:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000004000000000L, active1, 0L);
                
            case 67:
                return jjMoveStringLiteralDfa9_0(active0, 0L, active1, 0x800L);
                
            case 68:
                return jjMoveStringLiteralDfa9_0(active0, 72127962782105600L, active1, 0L);
                
            case 69:
                if ((active1 & 0x1L) != 0L)
                    return jjStartNfaWithStates_0(8, 64, 9);
                else if ((active1 & 0x1000L) != 0L)
                    return jjStartNfaWithStates_0(8, 76, 9);
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000080000000L, active1, 0L);
                
            case 72:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000000400000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa9_0(active0, 2163200L, active1, 0L);
                
            case 76:
                if ((active1 & 0x20000L) != 0L)
                    return jjStartNfaWithStates_0(8, 81, 9);
                break;
                
            case 78:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000000000000L, active1, 0x400000L);
                
            case 79:
                return jjMoveStringLiteralDfa9_0(active0, 35184372350976L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 82:
                return jjMoveStringLiteralDfa9_0(active0, 0x0200000000000000L, active1, 0L);
                
            case 83:
                if ((active1 & 0x100000L) != 0L)
                    return jjStartNfaWithStates_0(8, 84, 9);
                return jjMoveStringLiteralDfa9_0(active0, 13194173087744L, active1, 0L);
                
            case 84:
                return jjMoveStringLiteralDfa9_0(active0, -9219431387180826624L, active1, 0L);
                
            case 89:
                return jjMoveStringLiteralDfa9_0(active0, 288231475663339520L, active1, 0L);
                
            case 97:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000000000000L, active1, 0x4L);
                
            case 101:
                return jjMoveStringLiteralDfa9_0(active0, 4296015872L, active1, 0L);
                
            case 108:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000000000000080L, active1, 0x200000L);
                
            case 115:
                return jjMoveStringLiteralDfa9_0(active0, 0x0000800000000000L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa9_0(active0, 0L, active1, 0x10L);
                
            // Both "mandatory" (41) and "read-only" (67) end with 'y' at position 8 and resume in
            // lowercase state 7.
            case 121:
                if ((active0 & 0x20000000000L) != 0L)
                    return jjStartNfaWithStates_0(8, 41, 7);
                else if ((active1 & 0x8L) != 0L)
                    return jjStartNfaWithStates_0(8, 67, 7);
                break;
                
            default :
                break;
        }
        return jjStartNfa_0(7, active0, active1);
    }
    /**
     * Tenth-character step; falls back at position 8 and returns 9 at end of input.
     */
    private final int jjMoveStringLiteralDfa9_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(7, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(8, active0, active1);
            return 9;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa10_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 65:
                return jjMoveStringLiteralDfa10_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 69:
                if ((active0 & 0x2000000L) != 0L)
                    return jjStartNfaWithStates_0(9, 25, 9);
                return jjMoveStringLiteralDfa10_0(active0, 72127962782105600L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa10_0(active0, -9219431387176632320L, active1, 0L);
                
            case 77:
                return jjMoveStringLiteralDfa10_0(active0, 35184372088832L, active1, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa10_0(active0, 327680L, active1, 0L);
                
            case 79:
                return jjMoveStringLiteralDfa10_0(active0, 144115188077953536L, active1, 0x800L);
                
            case 80:
                return jjMoveStringLiteralDfa10_0(active0, 288230376151711744L, active1, 0L);
                
            case 82:
                if ((active0 & 0x80000000L) != 0L)
                    return jjStartNfaWithStates_0(9, 31, 9);
                break;
                
            case 83:
                if ((active0 & 0x40000000000L) != 0L)
                    return jjStartNfaWithStates_0(9, 42, 9);
                else if ((active0 & 0x80000000000L) != 0L)
                    return jjStartNfaWithStates_0(9, 43, 9);
                break;
                
            case 84:
                return jjMoveStringLiteralDfa10_0(active0, 0x0000004000000000L, active1, 0x400000L);
                
            case 100:
                if ((active0 & 0x100000L) != 0L)
                    return jjStartNfaWithStates_0(9, 20, 7);
                break;
                
            case 101:
                if ((active1 & 0x10L) != 0L)
                    return jjStartNfaWithStates_0(9, 68, 7);
                return jjMoveStringLiteralDfa10_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 114:
                if ((active0 & 0x100000000L) != 0L)
                    return jjStartNfaWithStates_0(9, 32, 7);
                break;
                
            case 115:
                return jjMoveStringLiteralDfa10_0(active0, 0x0000800000000000L, active1, 0L);
                
            case 116:
                return jjMoveStringLiteralDfa10_0(active0, 0x0000000000000000L, active1, 0x4L);
                
            case 121:
                if ((active1 & 0x200000L) != 0L)
                    return jjStartNfaWithStates_0(9, 85, 7);
                break;
                
            default :
                break;
        }
        return jjStartNfa_0(8, active0, active1);
    }
    /**
     * Eleventh-character step, covering the long hyphenated words such as "MODULE-IDENTITY" and
     * "NOTIFICATION-TYPE" as they pass through position 10.
     */
    private final int jjMoveStringLiteralDfa10_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(8, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(9, active0, active1);
            return 10;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 65:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000000000000000L, active1, 0x400000L);
                
            case 66:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 69:
                if ((active0 & 0x400000000000000L) != 0L)
                    return jjStartNfaWithStates_0(10, 58, 9);
                return jjMoveStringLiteralDfa11_0(active0, 0x0000004000000000L, active1, 0L);
                
            case 70:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000000000010000L, active1, 0L);
                
            case 71:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 78:
                if ((active0 & 0x200L) != 0L)
                    return jjStartNfaWithStates_0(10, 9, 9);
                else if ((active0 & 0x200000L) != 0L)
                    return jjStartNfaWithStates_0(10, 21, 9);
                return jjMoveStringLiteralDfa11_0(active0, 72127962786299904L, active1, 0x800L);
                
            case 79:
                return jjMoveStringLiteralDfa11_0(active0, -9219431387180826624L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa11_0(active0, 35184372088832L, active1, 0L);
                
            case 83:
                if ((active0 & 0x40000L) != 0L)
                    return jjStartNfaWithStates_0(10, 18, 9);
                break;
                
            case 85:
                return jjMoveStringLiteralDfa11_0(active0, 0x0200000000000000L, active1, 0L);
                
            case 101:
                if ((active1 & 0x4L) != 0L)
                    return jjStartNfaWithStates_0(10, 66, 7);
                break;
                
            case 105:
                return jjMoveStringLiteralDfa11_0(active0, 0x0000800000000000L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(9, active0, active1);
    }
    /**
     * Twelfth-character step; completes, for instance, "ORGANIZATION" (kind 63) on 'N' and
     * "WRITE-SYNTAX" (86) on 'X'.
     */
    private final int jjMoveStringLiteralDfa11_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(9, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(10, active0, active1);
            return 11;
        }
        switch(curChar) {
            
            case 68:
                if ((active0 & 0x4000000000L) != 0L)
                    return jjStartNfaWithStates_0(11, 38, 9);
                break;
                
            case 73:
                return jjMoveStringLiteralDfa12_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa12_0(active0, 35184372088832L, active1, 0L);
                
            case 78:
                if ((active0 & 0x8000000000000000L) != 0L)
                    return jjStartNfaWithStates_0(11, 63, 9);
                return jjMoveStringLiteralDfa12_0(active0, 3940649673949184L, active1, 0L);
                
            case 79:
                if ((active0 & 0x10000L) != 0L)
                    return jjStartNfaWithStates_0(11, 16, 9);
                break;
                
            case 80:
                if ((active0 & 0x200000000000000L) != 0L)
                    return jjStartNfaWithStates_0(11, 57, 9);
                break;
                
            case 82:
                return jjMoveStringLiteralDfa12_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 84:
                if ((active0 & 0x400000L) != 0L)
                    return jjStartNfaWithStates_0(11, 22, 9);
                return jjMoveStringLiteralDfa12_0(active0, 72127962782105600L, active1, 0L);
                
            case 86:
                return jjMoveStringLiteralDfa12_0(active0, 0x0000000000000000L, active1, 0x800L);
                
            case 88:
                if ((active1 & 0x400000L) != 0L)
                    return jjStartNfaWithStates_0(11, 86, 9);
                break;
                
            case 98:
                return jjMoveStringLiteralDfa12_0(active0, 0x0000800000000000L, active1, 0L);
                
            case 102:
                return jjMoveStringLiteralDfa12_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(10, active0, active1);
    }
    /**
     * Thirteenth-character step; from here on only long hyphenated words and
     * "accessible-for-notify" remain.
     */
    private final int jjMoveStringLiteralDfa12_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(10, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(11, active0, active1);
            return 12;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa13_0(active0, 3377699720527872L, active1, 0L);
                
            case 69:
                return jjMoveStringLiteralDfa13_0(active0, 0L, active1, 0x800L);
                
            case 73:
                return jjMoveStringLiteralDfa13_0(active0, 72163147154194432L, active1, 0L);
                
            case 76:
                return jjMoveStringLiteralDfa13_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 79:
                return jjMoveStringLiteralDfa13_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 83:
                if ((active0 & 0x2000000000000L) != 0L)
                    return jjStartNfaWithStates_0(12, 49, 9);
                break;
                
            case 108:
                return jjMoveStringLiteralDfa13_0(active0, 0x0000800000000000L, active1, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa13_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(11, active0, active1);
    }
    private final int jjMoveStringLiteralDfa13_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(11, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(12, active0, active1);
            return 13;
        }
        switch(curChar) {
            
            case 65:
                return jjMoveStringLiteralDfa14_0(active0, 0x0000200000000000L, active1, 0L);
                
            case 71:
                return jjMoveStringLiteralDfa14_0(active0, 0x0004000000000000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa14_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa14_0(active0, 0x0000000000000000L, active1, 0x800L);
                
            case 84:
                return jjMoveStringLiteralDfa14_0(active0, 74379762595790848L, active1, 0L);
                
            case 85:
                return jjMoveStringLiteralDfa14_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 101:
                if ((active0 & 0x800000000000L) != 0L)
                    return jjStartNfaWithStates_0(13, 47, 7);
                break;
                
            case 114:
                return jjMoveStringLiteralDfa14_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(12, active0, active1);
    }
    /**
     * Fifteenth-character step; "MODULE-IDENTITY" (46) and "OBJECT-IDENTITY" (56) both end with
     * 'Y' at position 14.
     */
    private final int jjMoveStringLiteralDfa14_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(12, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(13, active0, active1);
            return 14;
        }
        switch(curChar) {
            
            case 45:
                return jjMoveStringLiteralDfa15_0(active0, 0x0000000000000080L, active1, 0L);
                
            case 78:
                return jjMoveStringLiteralDfa15_0(active0, 0x0000200000000000L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa15_0(active0, 0x0000010000000000L, active1, 0L);
                
            case 82:
                return jjMoveStringLiteralDfa15_0(active0, 0x0004000000000000L, active1, 0L);
                
            case 84:
                return jjMoveStringLiteralDfa15_0(active0, 0x0000000000000100L, active1, 0x800L);
                
            case 89:
                if ((active0 & 0x400000000000L) != 0L)
                    return jjStartNfaWithStates_0(14, 46, 9);
                else if ((active0 & 0x100000000000000L) != 0L)
                    return jjStartNfaWithStates_0(14, 56, 9);
                return jjMoveStringLiteralDfa15_0(active0, 0x0008000000000000L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(13, active0, active1);
    }
    private final int jjMoveStringLiteralDfa15_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(13, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(14, active0, active1);
            return 15;
        }
        switch(curChar) {
            
            case 67:
                return jjMoveStringLiteralDfa16_0(active0, 0x0000200000000000L, active1, 0L);
                
            case 73:
                return jjMoveStringLiteralDfa16_0(active0, 0x0000000000000100L, active1, 0x800L);
                
            case 79:
                return jjMoveStringLiteralDfa16_0(active0, 0x0004000000000000L, active1, 0L);
                
            case 80:
                return jjMoveStringLiteralDfa16_0(active0, 0x0008000000000000L, active1, 0L);
                
            case 83:
                if ((active0 & 0x10000000000L) != 0L)
                    return jjStartNfaWithStates_0(15, 40, 9);
                break;
                
            case 110:
                return jjMoveStringLiteralDfa16_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(14, active0, active1);
    }
    /**
     * Seventeenth-character step; "MODULE-COMPLIANCE" (45) and "NOTIFICATION-TYPE" (51) end with
     * 'E' at position 16.
     */
    private final int jjMoveStringLiteralDfa16_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(14, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(15, active0, active1);
            return 16;
        }
        switch(curChar) {
            
            case 69:
                if ((active0 & 0x200000000000L) != 0L)
                    return jjStartNfaWithStates_0(16, 45, 9);
                else if ((active0 & 0x8000000000000L) != 0L)
                    return jjStartNfaWithStates_0(16, 51, 9);
                return jjMoveStringLiteralDfa17_0(active0, 0x0000000000000100L, active1, 0L);
                
            case 79:
                return jjMoveStringLiteralDfa17_0(active0, 0L, active1, 0x800L);
                
            case 85:
                return jjMoveStringLiteralDfa17_0(active0, 0x0004000000000000L, active1, 0L);
                
            case 111:
                return jjMoveStringLiteralDfa17_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(15, active0, active1);
    }
    /**
     * Eighteenth-character step; all remaining literals except "accessible-for-notify" complete
     * here or fail.
     */
    private final int jjMoveStringLiteralDfa17_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(15, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(16, active0, active1);
            return 17;
        }
        switch(curChar) {
            
            case 78:
                if ((active1 & 0x800L) != 0L)
                    return jjStartNfaWithStates_0(17, 75, 9);
                break;
                
            case 80:
                if ((active0 & 0x4000000000000L) != 0L)
                    return jjStartNfaWithStates_0(17, 50, 9);
                break;
                
            case 83:
                if ((active0 & 0x100L) != 0L)
                    return jjStartNfaWithStates_0(17, 8, 9);
                break;
                
            case 116:
                return jjMoveStringLiteralDfa18_0(active0, 0x0000000000000080L, active1, 0L);
                
            default :
                break;
        }
        return jjStartNfa_0(16, active0, active1);
    }
    /**
     * Only bit 7 can reach this method, so the active1 set is dropped and 0L is passed wherever
     * the shared helpers expect one.
     */
    private final int jjMoveStringLiteralDfa18_0(long old0, long active0, long old1, long active1) {
        if (((active0 &= old0) | (active1 &= old1)) == 0L) return jjStartNfa_0(16, old0, old1);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(17, active0, 0L);
            return 18;
        }
        switch(curChar) {
            
            case 105:
                return jjMoveStringLiteralDfa19_0(active0, 0x0000000000000080L);
                
            default :
                break;
        }
        return jjStartNfa_0(17, active0, 0L);
    }
    /**
     * Twentieth-character step, still tracking only "accessible-for-notify".
     */
    private final int jjMoveStringLiteralDfa19_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L) return jjStartNfa_0(17, old0, 0L);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(18, active0, 0L);
            return 19;
        }
        switch(curChar) {
            
            case 102:
                return jjMoveStringLiteralDfa20_0(active0, 0x0000000000000080L);
                
            default :
                break;
        }
        return jjStartNfa_0(18, active0, 0L);
    }
    /**
     * 'y' at position 20 completes "accessible-for-notify" (kind 7), the longest literal at 21
     * characters; state 7 can still extend it into a lowercase identifier.
     */
    private final int jjMoveStringLiteralDfa20_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L) return jjStartNfa_0(18, old0, 0L);
        try { curChar = input_stream.readChar(); }
        catch(java.io.IOException e) {
            jjStopStringLiteralDfa_0(19, active0, 0L);
            return 20;
        }
        switch(curChar) {
            
            case 121:
                if ((active0 & 0x0000000000000080L) != 0L)
                    return jjStartNfaWithStates_0(20, 7, 7);
                break;
                
            default :
                break;
        }
        return jjStartNfa_0(19, active0, 0L);
    }
    /**
     * Adds a state to the next set unless it was already added this round; a state counts as added
     * when its jjrounds stamp equals jjround, so no state is listed twice per character.
     */
    private final void jjCheckNAdd(int state) {
        if (jjrounds[state] != jjround) {
            jjstateSet[jjnewStateCnt++] = state;
            jjrounds[state] = jjround;
        }
    }
    /**
     * Appends jjnextStates[start] through jjnextStates[end], both inclusive, with no jjrounds
     * check; the do-while adds one entry when start equals end.
     */
    private final void jjAddStates(int start, int end) {
        do {
            jjstateSet[jjnewStateCnt++] = jjnextStates[start];
        } while (start++ != end);
    }
    private final void jjCheckNAddTwoStates(int state1, int state2) {
        jjCheckNAdd(state1);
        jjCheckNAdd(state2);
    }
    
    /**
     * Same inclusive range as jjAddStates, but each entry goes through jjCheckNAdd, so entries
     * already present this round are skipped.
     */
    private final void jjCheckNAddStates(int start, int end) {
        do {
            jjCheckNAdd(jjnextStates[start]);
        } while (start++ != end);
    }
    
    /**
     * Adds the two consecutive jjnextStates entries at start and start+1, each with the duplicate
     * check.
     */
    private final void jjCheckNAddStates(int start) {
        jjCheckNAdd(jjnextStates[start]);
        jjCheckNAdd(jjnextStates[start + 1]);
    }
    /**
     * Lookup for characters of code 128 and up: jjMoveNfa_0 picks word (curChar & 0xff) >> 6 and
     * bit curChar & 63. Words 2 and 3 are all ones, so every code from 128 to 255 passes. For
     * example 233 gives word 3, bit 41, which is set.
     */
    static final long[] jjbitVec0 = {
        0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    /**
     * Simulates the non-literal patterns as a set of numbered states. Each round tests the current
     * states against curChar, collects their successors, and lowers the local kind for each
     * accepting state. After each round a found kind is stored in jjmatchedKind at curPos, so
     * later rounds overwrite earlier ones and the longest match wins. Returns one past the last
     * position examined, when no state survives or input ends.
     */
    private final int jjMoveNfa_0(int startState, int curPos) {
        int startsAt = 0;
        // jjstateSet is split into halves at index 25: the current states sit in one half while
        // successors are written into the other. The first round reads the single start state at
        // index 0 and writes from 25.
        jjnewStateCnt = 25;
        int i = 1;
        jjstateSet[0] = startState;
        // Integer.MAX_VALUE means "nothing accepted this round"; the kind > n tests keep the
        // smallest kind among states accepting at the same position.
        int kind = 0x7fffffff;
        for (;;) {
            // A fresh stamp per round makes the jjrounds check in jjCheckNAdd reset itself without
            // clearing the array. Just before the stamp would reach MAX_VALUE, ReInitRounds starts
            // over from the negative range.
            if (++jjround == 0x7fffffff)
                ReInitRounds();
            // Characters below 64 test bit curChar of a 64-bit mask directly; the next branch
            // covers 64 to 127 using the low six bits, and the last covers 128 and up through
            // jjbitVec0.
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch(jjstateSet[--i]) {
                        
                        // Start state. A digit (mask bits 48 to 57) begins kind 91 and loops in
                        // state 10. A single quote opens the binary and hex paths (states 17, 21,
                        // 22, 18), and a double quote opens a string (14, 15). A '-' leads to
                        // state 12 for a negative number.
                        case 5:
                            if ((0x3ff000000000000L & l) != 0L) {
                                if (kind > 91)
                                    kind = 91;
                                jjCheckNAdd(10);
                            } else if (curChar == 39)
                                jjCheckNAddStates(0, 3);
                            else if (curChar == 34)
                                jjCheckNAddTwoStates(14, 15);
                            else if (curChar == 45)
                                jjCheckNAdd(12);
                            // '-' also adds state 0, because it can begin either "-7" (kind 92) or
                            // a "--" comment, and both paths must run in parallel until the second
                            // character decides.
                            if (curChar == 45)
                                jjstateSet[jjnewStateCnt++] = 0;
                            break;
                            
                        // State 16 leads into the same quote paths as the start state, through
                        // jjnextStates 0 to 3.
                        case 16:
                            if (curChar == 39)
                                jjCheckNAddStates(0, 3);
                            break;
                            
                        // Comment body: any character below 64 except LF and CR (the mask clears
                        // bits 10 and 13) keeps the comment going and re-adds states 1, 2 and 4. A
                        // comment is matched only once a CR or LF follows it.
                        case 1:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                jjCheckNAddStates(4, 6);
                            break;
                            
                        // Second '-' of "--": from here states 1, 2 and 4 track the comment text
                        // and its line end.
                        case 0:
                            if (curChar == 45)
                                jjCheckNAddStates(4, 6);
                            break;
                            
                        // LF after CR: kind 5 is recorded one position later than state 2 recorded
                        // it at the CR, so a CR LF pair is consumed as part of the comment.
                        case 3:
                            if (curChar == 10 && kind > 5)
                                kind = 5;
                            break;
                            
                        // CR moves to state 3 so that a following LF can also be taken into the
                        // comment.
                        case 4:
                            if (curChar == 13)
                                jjstateSet[jjnewStateCnt++] = 3;
                            break;
                            
                        // Lowercase-start identifier continuing below 64: '-' (bit 45) and digits
                        // (bits 48 to 57) are allowed, and each accepted character records kind 87
                        // at the new position.
                        case 7:
                            if ((0x3ff200000000000L & l) == 0L)
                                break;
                            if (kind > 87)
                                kind = 87;
                            jjstateSet[jjnewStateCnt++] = 7;
                            break;
                            
                        // A LF or CR (bits 10 and 13) ends the comment as kind 5; jjtoSkip marks
                        // kind 5 as skipped, so getNextToken drops it.
                        case 2:
                            if ((0x2400L & l) != 0L && kind > 5)
                                kind = 5;
                            break;
                            
                        // Uppercase-start identifier: the same '-' and digit rule as state 7, but
                        // it records kind 88.
                        case 9:
                            if ((0x3ff200000000000L & l) == 0L)
                                break;
                            if (kind > 88)
                                kind = 88;
                            jjstateSet[jjnewStateCnt++] = 9;
                            break;
                            
                        // Number loop. For "42 ", '4' records kind 91 at position 0, '2' at
                        // position 1, and the space ends the scan with 3 returned; getNextToken
                        // then backs up one character and the image is "42".
                        case 10:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 91)
                                kind = 91;
                            jjCheckNAdd(10);
                            break;
                            
                        case 11:
                            if (curChar == 45)
                                jjCheckNAdd(12);
                            break;
                            
                        // Digits after a leading '-' give kind 92, so "-7" is one token at
                        // position 1 rather than '-' followed by 7.
                        case 12:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 92)
                                kind = 92;
                            jjCheckNAdd(12);
                            break;
                            
                        case 13:
                            if (curChar == 34)
                                jjCheckNAddTwoStates(14, 15);
                            break;
                            
                        // String body: any character below 64 except '"' (bit 34 cleared) stays in
                        // the string, and CR and LF are allowed, so a string may span lines. Each
                        // step re-adds states 14 and 15.
                        case 14:
                            if ((0xfffffffbffffffffL & l) != 0L)
                                jjCheckNAddTwoStates(14, 15);
                            break;
                            
                        // The closing '"' records kind 95. State 15 adds no successor, so the scan
                        // stops after it. For "ab" in double quotes, kind 95 lands at position 3.
                        case 15:
                            if (curChar == 34 && kind > 95)
                                kind = 95;
                            break;
                            
                        // Binary body: only '0' and '1' (bits 48 and 49) continue; state 18 waits
                        // for the closing quote.
                        case 17:
                            if ((0x3000000000000L & l) != 0L)
                                jjCheckNAddTwoStates(17, 18);
                            break;
                            
                        // After the closing quote, states 19 and 20 accept 'B' or 'b' to finish
                        // kind 93. Because the opening quote adds 18 directly, an empty pair of
                        // quotes followed by B is also accepted.
                        case 18:
                            if (curChar == 39)
                                jjAddStates(7, 8);
                            break;
                            
                        // Hex body for characters below 64: digits only. The letters A to F and a
                        // to f are handled in the 64 to 127 branch of state 21.
                        case 21:
                            if ((0x3ff000000000000L & l) != 0L)
                                jjCheckNAddTwoStates(21, 22);
                            break;
                            
                        // After the closing quote, states 23 and 24 accept 'H' or 'h' to finish
                        // kind 94. Since a quote adds both the binary and hex paths, "'01'" stays
                        // ambiguous until the final letter.
                        case 22:
                            if (curChar == 39)
                                jjAddStates(9, 10);
                            break;
                            
                        default : break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128) {
                // For codes 64 to 127 only the low six bits index the mask, so for instance 'A'
                // (65) tests bit 1 and 'a' (97) tests bit 33.
                long l = 1L << (curChar & 077);
                do {
                    switch(jjstateSet[--i]) {
                        
                        // A first letter picks the identifier family: uppercase (bits 1 to 26)
                        // records kind 88 and continues in state 9, lowercase (bits 33 to 58)
                        // records kind 87 and continues in state 7. '_' cannot start either.
                        case 5:
                            if ((0x7fffffeL & l) != 0L) {
                                if (kind > 88)
                                    kind = 88;
                                jjCheckNAdd(9);
                            } else if ((0x7fffffe00000000L & l) != 0L) {
                                if (kind > 87)
                                    kind = 87;
                                jjCheckNAdd(7);
                            }
                            break;
                            
                        // Every code from 64 to 127 continues a string, since the closing '"' is
                        // below 64.
                        case 14:
                            jjAddStates(11, 12);
                            break;
                            
                        case 19:
                            if (curChar == 66 && kind > 93)
                                kind = 93;
                            break;
                            
                        case 20:
                            if (curChar == 98 && kind > 93)
                                kind = 93;
                            break;
                            
                        case 23:
                            if (curChar == 72 && kind > 94)
                                kind = 94;
                            break;
                            
                        case 24:
                            if (curChar == 104 && kind > 94)
                                kind = 94;
                            break;
                            
                        case 1:
                            jjAddStates(4, 6);
                            break;
                            
                        case 6:
                            if ((0x7fffffe00000000L & l) == 0L)
                                break;
                            if (kind > 87)
                                kind = 87;
                            jjCheckNAdd(7);
                            break;
                            
                        case 8:
                            if ((0x7fffffeL & l) == 0L)
                                break;
                            if (kind > 88)
                                kind = 88;
                            jjCheckNAdd(9);
                            break;
                            
                        // Hex letters: the mask holds bits 1 to 6 and 33 to 38, 'A' to 'F' and 'a'
                        // to 'f'. After "'0" this lets 'B' continue only the hex path, as state 17
                        // has no case in this branch.
                        case 21:
                            if ((0x7e0000007eL & l) != 0L)
                                jjAddStates(13, 14);
                            break;
                            
                        // In this range an identifier continues with letters or '_' (bit 31, code
                        // 95), which together with the '-' and digit rule below 64 gives the full
                        // set of continuation characters.
                        case 7:
                            if ((0x7fffffe87fffffeL & l) == 0L)
                                break;
                            if (kind > 87)
                                kind = 87;
                            jjCheckNAdd(7);
                            break;
                            
                        case 9:
                            if ((0x7fffffe87fffffeL & l) == 0L)
                                break;
                            if (kind > 88)
                                kind = 88;
                            jjCheckNAdd(9);
                            break;
                            
                        default : break;
                    }
                } while(i != startsAt);
            } else {
                // Codes of 128 and up are only accepted inside strings (state 14) and comments
                // (state 1), both through jjbitVec0.
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch(jjstateSet[--i]) {
                        
                        case 14:
                            if ((jjbitVec0[i2] & l2) != 0L)
                                jjAddStates(11, 12);
                            break;
                            
                        case 1:
                            if ((jjbitVec0[i2] & l2) != 0L)
                                jjAddStates(4, 6);
                            break;
                            
                        default : break;
                    }
                } while(i != startsAt);
            }
            // Records this round's best kind at curPos and resets the local sentinel, so later,
            // longer matches overwrite jjmatchedKind and jjmatchedPos.
            if (kind != 0x7fffffff) {
                jjmatchedKind = kind;
                jjmatchedPos = curPos;
                kind = 0x7fffffff;
            }
            ++curPos;
            // Swaps the halves. Example: the first round adds two states, so jjnewStateCnt is 27;
            // then i becomes 27, jjnewStateCnt 0 and startsAt 25. The next round reads indexes 26
            // and 25 and writes from 0, and the round after resets jjnewStateCnt to 25 and
            // startsAt to 0. When no state was added, i equals startsAt and the scan ends.
            if ((i = jjnewStateCnt) == (startsAt = 25 - (jjnewStateCnt = startsAt)))
                return curPos;
            // End of input ends the scan with the last recorded match left in place.
            try { curChar = input_stream.readChar(); }
            catch(java.io.IOException e) { return curPos; }
        }
    }
    /**
     * Successor lists used by index ranges: 0 to 3 follow an opening single quote (17, 21, 22,
     * 18), 4 to 6 the comment (1, 2, 4), 7 to 8 a binary close (19, 20), 9 to 10 a hex close (23,
     * 24), 11 to 12 a string (14, 15), and 13 to 14 the hex loop (21, 22).
     */
    static final int[] jjnextStates = {
        17, 21, 22, 18, 1, 2, 4, 19, 20, 23, 24, 14, 15, 21, 22,
    };
    /**
     * Indexed by kind. A non-null entry is the fixed image jjFillToken puts on the token; null
     * marks kinds whose text varies (1 to 5 and 87 to 95), which take their image from the stream.
     * Entry 0 is the image of the end-of-input token.
     */
    public static final String[] jjstrLiteralImages = {
        "", null, null, null, null, null, "ACCESS",
        "accessible-for-notify", "AGENT-CAPABILITIES", "APPLICATION", "::=", "AUGMENTS", "BEGIN", "BIT", "BITS",
        "CHOICE", "CONTACT-INFO", "current", "DEFINITIONS", "DEFVAL", "deprecated", "DESCRIPTION", "DISPLAY-HINT",
        "empty", "END", "ENTERPRISE", "EXPLICIT", "EXPORTS", "FALSE", "FROM", "GROUP", "IDENTIFIER", "identifier",
        "IMPLICIT", "IMPLIED", "IMPORTS", "INDEX", "INTEGER", "LAST-UPDATED", "MACRO", "MANDATORY-GROUPS",
        "mandatory", "MAX-ACCESS", "MIN-ACCESS", "MODULE", "MODULE-COMPLIANCE", "MODULE-IDENTITY", "not-accessible",
        "NOTATION", "NOTIFICATIONS", "NOTIFICATION-GROUP", "NOTIFICATION-TYPE", "NULL", "number", "OBJECT",
        "OBJECTS", "OBJECT-IDENTITY", "OBJECT-GROUP", "OBJECT-TYPE", "obsolete", "OCTET", "OF", "optional",
        "ORGANIZATION", "REFERENCE", "REVISION", "read-create", "read-only", "read-write", "SEQUENCE", "SIZE",
        "STATUS", "string", "STRING", "SYNTAX", "TEXTUAL-CONVENTION", "TRAP-TYPE", "TRUE", "TYPE", "type", "UNITS",
        "UNIVERSAL", "value", "VALUE", "VARIABLES", "write-only", "WRITE-SYNTAX", null, null, null, null, null,
        null, null, null, null, ";", ",", "..", "[", "]", "(", "|", ")", "{", "}", ".", "<", ">",
    };
    /**
     * Only one lexical state exists, index 0, which is why SwitchTo rejects every other value.
     */
    public static final String[] lexStateNames = {
        "DEFAULT",
    };
    /**
     * Bit k of word k >> 6 set means kind k is returned as a token: kinds 0, 6 to 88 and 91 to 108
     * are flagged.
     */
    static final long[] jjtoToken = {
        0xffffffffffffffc1L, 0x1ffff9ffffffL,
    };
    /**
     * Kinds 1 to 5 are matched but discarded; kind 5 is the "--" comment recognised by
     * jjMoveNfa_0.
     */
    static final long[] jjtoSkip = {
        0x3eL, 0x0L,
    };
    /**
     * Source of characters; it also tracks where the current token began, yields its image and
     * positions, and can step back over characters read past a match.
     */
    private ASCII_CharStream input_stream;
    /**
     * Round stamp per NFA state, indexed by the state numbers 0 to 24 that jjMoveNfa_0 uses;
     * jjCheckNAdd compares it with jjround.
     */
    private final int[] jjrounds = new int[25];
    /**
     * Fifty slots: two halves of 25 holding the current and next state sets of jjMoveNfa_0.
     */
    private final int[] jjstateSet = new int[50];
    /**
     * The most recently read character, shared by the literal switches and jjMoveNfa_0 so the
     * handoff between them re-examines it instead of reading again.
     */
    protected char curChar;
    /**
     * Array slots start at 0 and so does jjround. The first NFA round increments jjround to 1
     * before any check, so no stale stamp can match it.
     */
    public ParserTokenManager(ASCII_CharStream stream){
        input_stream = stream;
    }
    /**
     * The state index is checked by SwitchTo, which throws TokenMgrError for anything but 0.
     */
    public ParserTokenManager(ASCII_CharStream stream, int lexState){
        this(stream);
        SwitchTo(lexState);
    }
    /**
     * Resets the per-stream state so the instance can scan a new stream: position and set count go
     * to 0, the lexical state to its default, and the round stamps are renewed.
     */
    public void ReInit(ASCII_CharStream stream) {
        jjmatchedPos = jjnewStateCnt = 0;
        curLexState = defaultLexState;
        input_stream = stream;
        ReInitRounds();
    }
    /**
     * Every jjrounds entry gets 0x80000000 and jjround becomes 0x80000001, so no stamp equals the
     * round in use. Counting then starts from the most negative end, leaving a long run of rounds
     * before the next wrap.
     */
    private final void ReInitRounds() {
        int i;
        jjround = 0x80000001;
        for (i = 25; i-- > 0;)
            jjrounds[i] = 0x80000000;
    }
    public void ReInit(ASCII_CharStream stream, int lexState) {
        ReInit(stream);
        SwitchTo(lexState);
    }
    /**
     * Only state 0 is valid. Any other value throws TokenMgrError with code 2 and leaves
     * curLexState unchanged.
     */
    public void SwitchTo(int lexState) {
        if (lexState >= 1 || lexState < 0)
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        else
            curLexState = lexState;
    }
    
    /**
     * Builds the token for jjmatchedKind. getNextToken calls it only after backing the stream up
     * to the end of the match, so GetImage and the end line and column describe exactly the
     * matched text.
     */
    private final Token jjFillToken() {
        Token token = Token.newToken(jjmatchedKind);
        token.kind = jjmatchedKind;
        String im = jjstrLiteralImages[jjmatchedKind];
        token.image = (im == null) ? input_stream.GetImage() : im;
        token.beginLine = input_stream.getBeginLine();
        token.beginColumn = input_stream.getBeginColumn();
        token.endLine = input_stream.getEndLine();
        token.endColumn = input_stream.getEndColumn();
        return token;
    }
    
    /**
     * curLexState stays 0 because SwitchTo accepts nothing else. jjmatchedKind and jjmatchedPos
     * carry the best match so far between the literal methods, jjMoveNfa_0 and getNextToken.
     */
    int curLexState = 0;
    int defaultLexState = 0;
    int jjnewStateCnt;
    int jjround;
    int jjmatchedPos;
    int jjmatchedKind;
    
    /**
     * Returns the next token. It skips blanks, runs the literal matcher, which may hand off to
     * jjMoveNfa_0, then backs up to the end of the longest match. Skipped kinds loop back for
     * another try; no match raises TokenMgrError.
     */
    public final Token getNextToken() {
        Token specialToken = null;
        Token matchedToken;
        int curPos = 0;
        
        EOFLoop:
            for (;;) {
                try {
                    // Failing to start a token means end of input: kind 0 is returned, with image
                    // "" from jjstrLiteralImages.
                    curChar = input_stream.BeginToken();
                } catch(java.io.IOException e) {
                    jjmatchedKind = 0;
                    matchedToken = jjFillToken();
                    return matchedToken;
                }
                
                try {
                    input_stream.backup(0);
                    // The mask holds bits 9, 10, 13 and 32: tab, LF, CR and space. Each BeginToken
                    // call restarts the token at the next character, so blanks never appear in an
                    // image.
                    while (curChar <= 32 && (0x100002600L & (1L << curChar)) != 0L)
                        curChar = input_stream.BeginToken();
                } catch (java.io.IOException e1) { continue EOFLoop; }
                // The sentinel lets the check below tell whether any literal or pattern matched at
                // all.
                jjmatchedKind = 0x7fffffff;
                jjmatchedPos = 0;
                // curPos is how many characters the scan read, which can exceed the match length
                // by the lookahead used to rule out longer matches.
                curPos = jjMoveStringLiteralDfa0_0();
                if (jjmatchedKind != 0x7fffffff) {
                    // Steps back over characters read beyond the match. For "BIT " the match ends
                    // at position 2 and curPos is 4, so one character, the space, is returned to
                    // the stream.
                    if (jjmatchedPos + 1 < curPos)
                        input_stream.backup(curPos - jjmatchedPos - 1);
                    // jjtoToken decides between returning the match and discarding it; discarded
                    // kinds, such as comments, restart the loop at the next character.
                    if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
                        matchedToken = jjFillToken();
                        return matchedToken;
                    } else {
                        // NOT TOKEN
                        continue EOFLoop;
                    }
                }
                // No match: the error is placed at the stream's current end position before
                // probing further.
                int error_line = input_stream.getEndLine();
                int error_column = input_stream.getEndColumn();
                String error_after = null;
                boolean EOFSeen = false;
                // Reading one more character checks for end of input; on success the character is
                // pushed back.
                try { input_stream.readChar(); input_stream.backup(1); }
                catch (java.io.IOException e1) {
                    EOFSeen = true;
                    error_after = curPos <= 1 ? "" : input_stream.GetImage();
                    // At end of input the reported position moves past curChar: to the next line
                    // for a line break, otherwise one column right.
                    if (curChar == '\n' || curChar == '\r') {
                        error_line++;
                        error_column = 0;
                    }
                    else
                        error_column++;
                }
                if (!EOFSeen) {
                    input_stream.backup(1);
                    // error_after is the text read for this failed token, or empty when at most
                    // one character was read.
                    error_after = curPos <= 1 ? "" : input_stream.GetImage();
                }
                // The error carries whether end of input was reached, the lexical state, the
                // position, the text read and the character that failed, with code 0.
                throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
            }
    }
    
}
